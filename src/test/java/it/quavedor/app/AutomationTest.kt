/*
 * Tests the automation switch on the screen and AutomationService behind it: permission requests,
 * service start and stop, rescheduling when the interval changes, restart after boot, waiting for
 * network, waiting for closure retries, and network messages on screen. runService builds the
 * service with an intent action, then creates and starts it, much as the system would. Outcomes
 * are read from ConfigStore (history, automation flag, operational snapshot) and from the last
 * posted notification.
 */
package it.quavedor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 and 7: the automation switch, its foreground service, the interval, network and reboot. */
@RunWith(RobolectricTestRunner::class)
class AutomationTest : AppTest() {
    @Before
    fun screenClosed() {
        // screenVisible is a static field that outlives each test, so it is reset here; otherwise
        // a test that left the screen open would change what the service reports.
        AutomationService.screenVisible = false
    }

    private fun notificationText(): String {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Only the most recent notification counts, so this reads the service's current status
        // line.
        return shadowOf(manager).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    /**
     * startCommand(0, 1) delivers the intent with no flags and start id 1, like a first start.
     */
    private fun runService(action: String = AutomationService.ACTION_RUN) =
        Robolectric.buildService(AutomationService::class.java, Intent(app, AutomationService::class.java).setAction(action))
            .create().startCommand(0, 1).get()

    @Test
    fun switchOnStartsServiceWhoseCheckSendsQueuedJob() {
        val store = ConfigStore(app)
        store.save(config())
        // Automation starts off, so setting the switch below is a real change.
        store.saveAutomationEnabled(false)
        queueJob("a-1", "+390001")
        val (activity, screen) = open()
        screen.switchAutomation.isChecked = true
        // The switch does not turn automation on yet; it waits for the notification permission.
        assertEquals(app.getString(R.string.status_automation_waiting_permission), screen.textStatus.text.toString())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.SEND_SMS)
        // Both permissions are granted before the result is delivered, so the screen can go on to
        // enable automation and start the service.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(app.getString(R.string.status_automation_enabled), screen.textStatus.text.toString())
        assertEquals(app.getString(R.string.automation_state_enabled), screen.chipAutomationState.text.toString())
        assertEquals(AutomationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(ConfigStore(app).isAutomationEnabled())

        val service = runService()
        assertEquals(app.getString(R.string.notification_title), shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        awaitUntil { ConfigStore(app).loadHistory().size == 3 }
        // History is newest first, so this reads back as job received, then licence sync failed,
        // then job closed.
        assertEquals(listOf("JOB CLOSED", "LICENSE SYNC FAIL", "JOB RECEIVED"), ConfigStore(app).loadHistory().map { it.status })
        // The screen is in front: it shows the automation's result, and the notification says so.
        awaitUntil { screen.textStatus.text.toString() == app.getString(R.string.status_job_sent_and_closed) }
        assertEquals(app.getString(R.string.current_job_empty), screen.textCurrentJob.text.toString())
        awaitUntil { notificationText() == app.getString(R.string.notification_status_app_open) }
        val nextAt = ConfigStore(app).loadOperationalSnapshot().nextAutomationAt
        // The default interval is FIVE_MINUTES (300 000 ms); requiring more than 240 000 ms ahead
        // allows for the time the check itself took.
        assertTrue(nextAt > System.currentTimeMillis() + 240_000L)
    }

    @Test
    fun stopActionTurnsAutomationOff() {
        ConfigStore(app).saveAutomationEnabled(true)
        // ACTION_STOP both clears the saved flag and stops the service.
        val service = runService(AutomationService.ACTION_STOP)
        assertFalse(ConfigStore(app).isAutomationEnabled())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun changingIntervalSavesAndReschedules() {
        val store = ConfigStore(app)
        store.save(config())
        store.saveAutomationEnabled(false)
        val (_, screen) = open()
        // Automation is turned on only after the screen has opened, so the interval change below
        // is the step that asks for a reschedule.
        store.saveAutomationEnabled(true)
        // Position 0 is the first enum entry, ONE_MINUTE.
        screen.editPollingInterval.onItemClickListener.onItemClick(null, null, 0, 0L)
        assertEquals(PollingIntervalOption.ONE_MINUTE, ConfigStore(app).loadPollingInterval())
        assertEquals("Every 1 minute", screen.chipPollingState.text.toString())
        assertEquals("Polling interval set to 1 minute.", screen.textStatus.text.toString())
        assertEquals(AutomationService.ACTION_RESCHEDULE, shadowOf(app).nextStartedService.action)

        runService(AutomationService.ACTION_RESCHEDULE)
        val nextAt = ConfigStore(app).loadOperationalSnapshot().nextAutomationAt
        // With a 60 000 ms interval the next check must fall 50 to 60 s from now; the lower bound
        // allows for time already spent.
        assertTrue(nextAt in System.currentTimeMillis() + 50_000L..System.currentTimeMillis() + 60_000L)
    }

    @Test
    fun bootRestartsAutomationOnlyWhenOnAndPaired() {
        val store = ConfigStore(app)
        store.saveAutomationEnabled(true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        // Without a saved config the receiver starts nothing, even with automation on.
        assertNull(shadowOf(app).nextStartedService)
        store.save(config())
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(AutomationService.ACTION_RUN, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun dueCheckWaitsForNetwork() {
        ConfigStore(app).save(config())
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The service is created without a start command, so network loss is seen first through
        // its connectivity watch.
        val controller = Robolectric.buildService(AutomationService::class.java).create()
        connectivity.setDefaultNetworkActive(false)
        awaitUntil { notificationText() == app.getString(R.string.notification_status_network_unavailable) }
        controller.startCommand(0, 1)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // 0 means no poll was recorded while the network was down, even though a check was asked
        // for.
        assertEquals(0L, ConfigStore(app).loadOperationalSnapshot().lastPollAt)

        connectivity.setDefaultNetworkActive(true)
        // A poll happens only once the network comes back.
        awaitUntil { ConfigStore(app).loadOperationalSnapshot().lastPollAt > 0L }
    }

    @Test
    fun completionRetryWaitsUntilDue() {
        val store = ConfigStore(app)
        store.save(config())
        store.savePendingJob(
            PendingJob("w-1", "Job", "Hi", listOf("+390001"), sentLocally = true, sentCount = 1,
                completionRetryCount = 1, nextCompletionRetryAt = System.currentTimeMillis() + 120_000L)
        )
        runService()
        awaitUntil { notificationText().startsWith("Waiting for the merchant; retry in ") }
        // Nothing was logged and the job is still marked as sent locally, so the job stayed in
        // place and was not closed or dropped.
        assertTrue(ConfigStore(app).loadHistory().isEmpty())
        assertTrue(ConfigStore(app).loadPendingJob()!!.sentLocally)
    }

    @Test
    fun screenSaysWhenNetworkGoesAndComesBack() {
        val (_, screen) = open()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val callbacks = shadowOf(connectivity).networkCallbacks.toList()
        fun tell(event: (ConnectivityManager.NetworkCallback) -> Unit) {
            callbacks.forEach(event)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        tell { it.onAvailable(network) }
        // The first onAvailable comes with no earlier loss, so the screen must not say the network
        // was restored.
        assertFalse(screen.textStatus.text.toString() == app.getString(R.string.status_network_restored))
        tell { it.onLost(network) }
        assertEquals(app.getString(R.string.status_network_unavailable), screen.textStatus.text.toString())
        tell { it.onAvailable(network) }
        assertEquals(app.getString(R.string.status_network_restored), screen.textStatus.text.toString())
    }
}
