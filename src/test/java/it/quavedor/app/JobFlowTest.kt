/*
 * These tests drive the job buttons on the main screen and check what reaches the merchant, the
 * SMS shadow, the ConfigStore and the screen. The check button polls the merchant and stores a
 * pending job. The send button sends one SMS per recipient and then closes the job at the
 * merchant, with retries when the closure fails. Each test seeds ConfigStore (config, pending job,
 * recently closed jobs) before open(), because the screen reads that state when it is created.
 * Results arrive after the click, so each test waits with awaitUntil before asserting.
 */
package it.quavedor.app

import android.Manifest
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4, 5 and 13: polling, sending, closing with retry, the licence report and the status panel. */
@RunWith(RobolectricTestRunner::class)
class JobFlowTest : AppTest() {
    /**
     * Keeps only the status strings, in stored order: newest first, as the asserts below show,
     * since the polling entry JOB RECEIVED comes last.
     */
    private fun history() = ConfigStore(app).loadHistory().map { it.status }

    @Test
    fun queuedJobIsFetchedSentToEachRecipientAndClosed() {
        ConfigStore(app).save(config())
        queueJob("j-1", "+390001", "+390002", text = "Sale today")
        // SEND_SMS is granted before the click, so sending starts at once instead of asking for
        // the permission, as refusedSmsPermissionSendsNothing does.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val (_, screen) = open()
        screen.buttonCheckPolling.performClick()
        // The pending job is stored before the screen shows it, so the test waits for each in
        // turn.
        awaitUntil { ConfigStore(app).loadPendingJob() != null }
        awaitUntil { screen.textCurrentJob.text.startsWith("Job j-1 (job j-1), 2 recipients") }
        assertTrue(screen.textPollingResult.text.startsWith("Job received: Job j-1 (2 recipients)"))

        screen.buttonSendJob.performClick()
        awaitUntil { screen.textStatus.text.toString() == app.getString(R.string.status_job_sent_and_closed) }
        val smsManager = app.getSystemService(SmsManager::class.java)!!
            .createForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
        // The shadow keeps only the last message sent, so "+390002" shows that the two recipients
        // were sent in list order.
        val sms = shadowOf(smsManager).lastSentTextMessageParams
        assertEquals("+390002", sms.destinationAddress)
        assertEquals("Sale today", sms.text)
        assertNull(ConfigStore(app).loadPendingJob())
        assertTrue(ConfigStore(app).wasRecentlyCompleted("j-1"))
        // Newest first: the job was received, the licence check then failed, and the closure was
        // recorded last.
        assertEquals(listOf("JOB CLOSED", "LICENSE SYNC FAIL", "JOB RECEIVED"), history())
        assertEquals(app.getString(R.string.current_job_empty), screen.textCurrentJob.text.toString())
        val status = screen.textOperationalStatus.text.toString()
        // "2 of 2" counts the messages sent against the recipients of the job.
        assertTrue(status, status.contains("Last send: ") && status.contains(" - 2 of 2 SMS sent."))
        assertTrue(status, status.contains("Last licence sync: ") && status.contains("License disabled"))
    }

    @Test
    fun unconfirmedClosureIsRetriedFromTheButton() {
        val store = ConfigStore(app)
        store.save(config())
        // The merchant never had "gone" queued, so the SMS goes out but the closure gets the
        // merchant's "is not open" refusal.
        store.savePendingJob(PendingJob("gone", "Old job", "Hi", listOf("+390001")))
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val (_, screen) = open()
        screen.buttonSendJob.performClick()
        awaitUntil { screen.textStatus.text.toString() == "SMS sent; the merchant has not confirmed the job yet. Job closure will be retried in 30 seconds." }
        val job = ConfigStore(app).loadPendingJob()!!
        assertTrue(job.sentLocally)
        // One failed closure gives a count of 1, and the screen announces the next attempt as
        // number 2, that is count plus one.
        assertEquals(1, job.completionRetryCount)
        assertEquals("Job gone is not open.", job.lastCompletionError)
        assertEquals(app.getString(R.string.button_complete_job), screen.buttonSendJob.text.toString())
        assertTrue(screen.textCurrentJob.text.toString(), screen.textCurrentJob.text.contains("closure attempt 2 in "))
        // There is no JOB RECEIVED entry, because the job was stored directly rather than polled.
        assertEquals(listOf("MERCHANT RETRY", "LICENSE SYNC FAIL"), history())

        // The button now retries the closure alone; the second failure waits a minute.
        queueJob("gone", "+390001")
        // With "gone" now queued at the merchant, this click finds the job open and the closure
        // succeeds.
        screen.buttonSendJob.performClick()
        awaitUntil { screen.textStatus.text.toString() == app.getString(R.string.status_job_sent_and_closed) }
        assertEquals("JOB CLOSED", history().first())
    }

    @Test
    fun sameJobAgainIsReportedAsDuplicate() {
        ConfigStore(app).save(config())
        queueJob("d-1", "+390001")
        val (_, screen) = open()
        screen.buttonCheckPolling.performClick()
        awaitUntil { ConfigStore(app).loadPendingJob() != null }
        // d-1 is still open at the merchant, so the second poll offers it again; it matches the
        // pending job and adds no history entry.
        screen.buttonCheckPolling.performClick()
        awaitUntil { screen.textPollingResult.text.toString() == "Job d-1 is already pending." }
        assertEquals(listOf("JOB RECEIVED"), history())

        // Clearing the pending job and marking d-1 as closed reproduces a recent closure, while
        // the merchant still offers the job.
        ConfigStore(app).savePendingJob(null)
        ConfigStore(app).saveRecentlyCompletedJob("d-1")
        screen.buttonCheckPolling.performClick()
        awaitUntil { screen.textPollingResult.text.toString() == "Job d-1 was closed in the last 15 minutes; ignored." }
        assertNull(ConfigStore(app).loadPendingJob())
    }

    @Test
    fun refusedSmsPermissionSendsNothing() {
        ConfigStore(app).save(config())
        ConfigStore(app).savePendingJob(PendingJob("p-1", "Job", "Hi", listOf("+390001")))
        val (activity, screen) = open()
        screen.buttonSendJob.performClick()
        // No permission was granted, so the click only requests SEND_SMS; the test then answers
        // the request with a denial.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.SEND_SMS))
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.status_sms_permission_denied), screen.textStatus.text.toString())
        // sentLocally stays false, so the job is still waiting to be sent.
        assertFalse(ConfigStore(app).loadPendingJob()!!.sentLocally)
    }

    @Test
    fun buttonsNeedActivationAndAJob() {
        // No config is saved, so both buttons refuse at once and no await is needed.
        val (_, screen) = open()
        screen.buttonCheckPolling.performClick()
        assertEquals(app.getString(R.string.polling_requires_activation), screen.textPollingResult.text.toString())
        screen.buttonSendJob.performClick()
        assertEquals(app.getString(R.string.status_no_pending_job), screen.textStatus.text.toString())
    }
}
