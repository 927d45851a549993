/*
 * These tests drive the configuration side of the main screen: its first display, activation
 * through the backend, restoring the pairing by polling the merchant, clearing the config after a
 * dialog, and the environment switch. State is seeded in ConfigStore before open(), and network
 * results are awaited with awaitUntil because they reach the screen after the click. History
 * entries are read newest first.
 */
package it.quavedor.app

import android.Manifest
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 2, 3, 8 and 9: the opening screen, activation, restore, clear and environment. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun openingScreenShowsSavedConfiguration() {
        // The config is saved before open(), because the screen reads it when it is created.
        ConfigStore(app).save(config())
        val (_, screen) = open()
        assertTrue(screen.textSavedConfig.text.contains(domain))
        assertEquals("Version 2.0.0-beta1 (2000016), release, production build", screen.textBuildInfo.text.toString())
        assertEquals("Environment: production", screen.switchEnvironment.text.toString())
        assertEquals("Merchant: $domain", screen.chipMerchantDomain.text.toString())
        assertEquals("Every 5 minutes", screen.chipPollingState.text.toString())
        // No history was appended, so the history panel shows its empty text.
        assertEquals(app.getString(R.string.history_empty), screen.textHistory.text.toString())
    }

    @Test
    fun activationWithGoodPairSavesConfiguration() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, screen) = open()
        assertEquals(app.getString(R.string.saved_config_empty), screen.textSavedConfig.text.toString())
        screen.editDomain.setText("shop.example.com")
        screen.editPassword.setText("open-sesame")
        screen.buttonActivate.performClick()
        // The activating status appears right after the click, before the backend replies.
        assertEquals(app.getString(R.string.status_activating), screen.textStatus.text.toString())
        awaitUntil { ConfigStore(app).load() != null }
        // The config is stored before the screen shows it, so each is awaited separately.
        awaitUntil { screen.textSavedConfig.text.contains("/merchant/shop.example.com") }
        assertEquals("Service ready and device aligned", screen.textStatus.text.toString())
        assertEquals("PAIRING OK", ConfigStore(app).loadHistory().first().status)
        // Automation is on, so the new pairing starts it.
        assertEquals(AutomationService.ACTION_RUN, shadowOf(app).nextStartedService?.action)
    }

    @Test
    fun refusedActivationShowsBackendMessage() {
        val (_, screen) = open()
        screen.editDomain.setText("shop.example.com")
        screen.editPassword.setText("wrong")
        screen.buttonActivate.performClick()
        awaitUntil { ConfigStore(app).loadHistory().isNotEmpty() }
        // The backend's refusal text is shown as the status without change.
        awaitUntil { screen.textStatus.text.toString() == "No registered domain found or incorrect password" }
        assertEquals("PAIRING FAIL", ConfigStore(app).loadHistory().first().status)
        assertNull(ConfigStore(app).load())
    }

    @Test
    fun emptyFieldsAreRefusedWithoutCall() {
        val (_, screen) = open()
        screen.buttonActivate.performClick()
        // Both empty fields are flagged together, and no request is made: the status stays idle
        // and no history is written.
        assertEquals(app.getString(R.string.validation_domain_required), screen.layoutDomain.error)
        assertEquals(app.getString(R.string.validation_password_required), screen.layoutPassword.error)
        assertEquals(app.getString(R.string.status_idle), screen.textStatus.text.toString())
        assertTrue(ConfigStore(app).loadHistory().isEmpty())
    }

    @Test
    fun restoreNeedsSavedConfiguration() {
        val (_, screen) = open()
        screen.buttonRestorePairing.performClick()
        // The refusal is immediate, with no await, because no config exists to poll with.
        assertEquals(app.getString(R.string.restore_requires_saved_config), screen.textStatus.text.toString())
    }

    @Test
    fun restoreWithWaitingJobMakesItPending() {
        ConfigStore(app).save(config())
        queueJob("r-1", "+390001")
        val (_, screen) = open()
        // Restoring polls the merchant, and the waiting r-1 becomes the pending job.
        screen.buttonRestorePairing.performClick()
        awaitUntil { screen.textStatus.text.toString() == app.getString(R.string.status_pairing_restored_with_job) }
        assertEquals("r-1", ConfigStore(app).loadPendingJob()?.jobId)

        // A job closed in the last 15 minutes is ignored, so none is waiting.
        ConfigStore(app).savePendingJob(null)
        // Marking r-1 as recently closed makes the next restore ignore the merchant's offer, so
        // the plain restored status appears.
        ConfigStore(app).saveRecentlyCompletedJob("r-1")
        screen.buttonRestorePairing.performClick()
        awaitUntil { screen.textStatus.text.toString() == app.getString(R.string.status_pairing_restored) }
    }

    @Test
    fun restoreFailureShowsReason() {
        // Nothing listens on loopback port 1, so the poll fails and the reason follows the
        // "Pairing not restored: " prefix.
        ConfigStore(app).save(config().copy(pollingUrl = "http://127.0.0.1:1/closed"))
        val (_, screen) = open()
        screen.buttonRestorePairing.performClick()
        awaitUntil { screen.textStatus.text.startsWith("Pairing not restored: Merchant polling error") }
    }

    @Test
    fun clearAfterConfirmationKeepsHistory() {
        val store = ConfigStore(app)
        store.save(config())
        store.appendHistory("PAIRING OK", domain, "ok")
        val (_, screen) = open()
        screen.buttonClear.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The clear happens only after the positive button of the confirmation dialog is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { ConfigStore(app).load() == null }
        assertEquals(app.getString(R.string.status_config_cleared), screen.textStatus.text.toString())
        assertEquals(app.getString(R.string.saved_config_empty), screen.textSavedConfig.text.toString())
        assertTrue(screen.textHistory.text.contains("PAIRING OK"))
    }

    @Test
    fun releaseBuildStaysOnProduction() {
        val (_, screen) = open()
        // Turning the switch on in a release build flips it back off and shows the production-only
        // message.
        screen.switchEnvironment.isChecked = true
        assertFalse(screen.switchEnvironment.isChecked)
        assertEquals(app.getString(R.string.status_release_production_only), screen.textStatus.text.toString())
        assertNotNull(screen.containerEnvironment)
    }
}
