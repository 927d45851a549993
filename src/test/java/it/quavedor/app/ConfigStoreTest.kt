/*
 * Checks the ConfigStore behaviour that the automation and screen tests rely on: values are
 * encrypted on disk, a boot copy stands in when the primary preferences are missing or unreadable,
 * history is trimmed and safe under concurrent writes, clear() removes some data and keeps other
 * data, and the recently-completed window lasts a set time. Each check writes through one
 * ConfigStore and reads through a new one, so it tests what was persisted, not any cached state.
 */
package it.quavedor.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ConfigStore's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest : AppTest() {
    /**
     * The primary store; this test reads it directly to look at the stored form.
     */
    private fun primary() = app.getSharedPreferences("quavedor_app", Context.MODE_PRIVATE)

    @Test
    fun configAndJobSurviveEncryptedRoundTrip() {
        // Every field has a value other than its default, so a field lost in the round trip would
        // be noticed.
        val job = PendingJob("7", "Offer", "Sale", listOf("+391", "+392"), true, 1, 2, 5_000L, "late")
        ConfigStore(app).apply {
            save(config())
            savePendingJob(job)
        }
        // No stored value contains the domain or the SMS text in plain form.
        assertFalse(primary().all.values.any { it.toString().contains(domain) || it.toString().contains("Sale") })
        val reopened = ConfigStore(app)
        assertEquals(config(), reopened.load())
        assertEquals(job, reopened.loadPendingJob())
        reopened.savePendingJob(null)
        assertNull(ConfigStore(app).loadPendingJob())
    }

    @Test
    fun bootCopyStandsInForMissingOrUnreadablePrimary() {
        ConfigStore(app).save(config())
        // A value that cannot be decrypted makes load fall back to the boot copy.
        primary().edit().putString("domain", "not-a-ciphertext").commit()
        assertEquals(config(), ConfigStore(app).load())

        primary().edit().clear().commit()
        val store = ConfigStore(app)
        assertEquals(config(), store.load())
        // Loading from the boot copy also writes the primary store again.
        assertTrue(primary().contains("domain"))
    }

    @Test
    fun historyKeepsNewestTwentyFive() {
        val store = ConfigStore(app)
        (1..26).forEach { store.appendHistory(" JOB CLOSED ", "job $it", "", occurredAt = it.toLong()) }
        val history = store.loadHistory()
        assertEquals(25, history.size)
        // Newest first, status trimmed, and an empty detail stored as "-".
        assertEquals(JobHistoryEntry(26L, "JOB CLOSED", "job 26", "-"), history.first())
        // The oldest entry ("job 1") has been dropped, so "job 2" is now last.
        assertEquals("job 2", history.last().title)
    }

    @Test
    fun historyAppendsFromTwoThreadsAreAllKept() {
        // The screen and the automation service each append through their own store.
        val writers = listOf(ConfigStore(app), ConfigStore(app)).mapIndexed { n, store ->
            Thread { repeat(10) { store.appendHistory("JOB CLOSED", "job $n-$it", "") } }
        }
        writers.forEach(Thread::start)
        writers.forEach(Thread::join)
        assertEquals(20, ConfigStore(app).loadHistory().size)
    }

    @Test
    fun clearKeepsHistoryFilterIntervalAndAutomation() {
        val store = ConfigStore(app)
        store.save(config())
        store.savePendingJob(PendingJob("1", "t", "s", listOf("+391")))
        store.saveLastPoll("polled")
        store.saveRecentlyCompletedJob("9")
        store.appendHistory("JOB CLOSED", "t", "d")
        store.saveHistoryFilter(HistoryFilter.JOBS)
        store.savePollingInterval(PollingIntervalOption.ONE_HOUR)
        store.saveAutomationEnabled(false)
        // clear removes the config, pending job, snapshot and recently-completed marks, but keeps
        // history, filter, interval and the automation flag.
        store.clear()
        val reopened = ConfigStore(app)
        assertNull(reopened.load())
        assertNull(reopened.loadPendingJob())
        assertTrue(reopened.loadOperationalSnapshot().isEmpty)
        assertFalse(reopened.wasRecentlyCompleted("9"))
        assertEquals(1, reopened.loadHistory().size)
        assertEquals(HistoryFilter.JOBS, reopened.loadHistoryFilter())
        assertEquals(PollingIntervalOption.ONE_HOUR, reopened.loadPollingInterval())
        assertFalse(reopened.isAutomationEnabled())
    }

    @Test
    fun recentlyCompletedLastsFifteenMinutes() {
        val store = ConfigStore(app)
        store.saveRecentlyCompletedJob("42", completedAt = 1_000_000L)
        // The window is 900 000 ms: 1 000 000 + 900 000 = 1 900 000, so 1 899 999 is still inside
        // it and 1 900 000 is not.
        assertTrue(store.wasRecentlyCompleted("42", now = 1_899_999L))
        assertFalse(store.wasRecentlyCompleted("42", now = 1_900_000L))
        assertFalse(store.wasRecentlyCompleted("43", now = 1_000_001L))
    }
}
