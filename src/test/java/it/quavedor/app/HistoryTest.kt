/*
 * Tests the history section of the screen: the filter buttons and remembering the chosen filter,
 * Clear history, and Export diagnostics by e-mail. History is set up through ConfigStore before
 * the screen opens, then the tests click the bound buttons and read the history text, the status
 * line, the started intents and the stored filter. The export tests check what is handed to the
 * mail app, both when one exists and when none does.
 */
package it.quavedor.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10, 11 and 12: the filtered history, Clear history and Export diagnostics. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {
    @Test
    fun filterShowsMatchingEntriesAndIsRemembered() {
        val store = ConfigStore(app)
        store.appendHistory("PAIRING FAIL", "shop", "refused")
        store.appendHistory("JOB RECEIVED", "Offer", "job")
        val (_, screen) = open()
        screen.buttonFilterJobs.performClick()
        // Each entry is shown as "[STATUS]", then the title, then the detail, on separate lines.
        assertTrue(screen.textHistory.text.contains("[JOB RECEIVED]\nOffer\njob"))
        assertFalse(screen.textHistory.text.contains("PAIRING FAIL"))
        screen.buttonFilterIssues.performClick()
        assertTrue(screen.textHistory.text.contains("[PAIRING FAIL]"))
        assertFalse(screen.textHistory.text.contains("JOB RECEIVED"))
        // Choosing a filter saves it right away.
        assertEquals(HistoryFilter.ISSUES, ConfigStore(app).loadHistoryFilter())

        ConfigStore(app).clearHistory()
        // PAIRING OK is not an issue, so the saved ISSUES filter shows the filtered-empty message,
        // not the plain empty one.
        ConfigStore(app).appendHistory("PAIRING OK", "shop", "ok")
        val (_, reopened) = open()
        // The reopened screen checks the button for the saved filter.
        assertEquals(R.id.buttonFilterIssues, reopened.historyFilterGroup.checkedButtonId)
        assertEquals(app.getString(R.string.history_empty_filtered), reopened.textHistory.text.toString())
    }

    @Test
    fun clearHistoryEmptiesTheList() {
        ConfigStore(app).appendHistory("JOB CLOSED", "Offer", "closed")
        val (_, screen) = open()
        screen.buttonClearHistory.performClick()
        assertEquals(app.getString(R.string.history_empty), screen.textHistory.text.toString())
        assertEquals(app.getString(R.string.status_history_cleared), screen.textStatus.text.toString())
        assertTrue(ConfigStore(app).loadHistory().isEmpty())
    }

    @Test
    fun exportHandsReportWithoutSecretsToEmailApp() {
        val store = ConfigStore(app)
        store.save(config())
        store.appendHistory("JOB CLOSED", "Offer", "closed")
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Compose" } }
        // A mail app must answer a mailto SENDTO intent, or the export reports that no app is
        // available.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail)
        val (activity, screen) = open()
        screen.buttonExportDiagnostics.performClick()
        // The export starts a chooser, and the e-mail intent is inside it.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(app.getString(R.string.diagnostics_share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.diagnostics_support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals(app.getString(R.string.diagnostics_share_subject), email.getStringExtra(Intent.EXTRA_SUBJECT))
        val report = email.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report includes the domain, the history lines and the version string.
        assertTrue(report, report.contains(domain) && report.contains("[JOB CLOSED]") && report.contains("2.0.0-beta1"))
        // The values passed to config() as "dev-1" and "lic-1" must be left out of the report.
        assertFalse(report.contains("lic-1") || report.contains("dev-1"))
    }

    @Test
    fun exportWithoutAnyAppSaysSo() {
        val (activity, screen) = open()
        screen.buttonExportDiagnostics.performClick()
        // With no mail app registered, no activity is started and the status line says so.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.diagnostics_email_unavailable), screen.textStatus.text.toString())
    }
}
