/*
 * Gives the backoff delay for completion retries on pending jobs, decides whether a retry is due
 * now, and formats delays as localized text.
 */
package it.quavedor.app

import android.content.Context

object JobRetryPolicy {
    fun completionRetryDelayMillis(attempt: Int): Long {
        // Attempts of zero or below count as the first; attempt 5 and every later one cap at ten
        // minutes.
        return when (attempt.coerceAtLeast(1)) {
            1 -> 30_000L
            2 -> 60_000L
            3 -> 120_000L
            4 -> 300_000L
            else -> 600_000L
        }
    }

    fun remainingCompletionDelayMillis(job: PendingJob, now: Long = System.currentTimeMillis()): Long {
        // Clamped so an overdue retry reports no wait; for example, a retry at 1000 with now at
        // 1500 gives 0.
        return (job.nextCompletionRetryAt - now).coerceAtLeast(0L)
    }

    fun shouldRetryCompletionNow(job: PendingJob, now: Long = System.currentTimeMillis()): Boolean {
        // A job not yet sent locally qualifies at once; a sent job waits until its scheduled retry
        // time.
        return !job.sentLocally || job.nextCompletionRetryAt <= now
    }

    fun formatDelay(context: Context, delayMs: Long): String {
        // Delays under a second round up to one second; for example, 125000 ms gives 125 s, shown
        // as 2 minutes 5 seconds.
        val totalSeconds = (delayMs / 1_000L).coerceAtLeast(1L)
        if (totalSeconds < 60L) {
            return context.getString(R.string.duration_seconds_template, totalSeconds)
        }
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return if (seconds == 0L) {
            context.getString(R.string.duration_minutes_template, minutes)
        } else {
            context.getString(R.string.duration_minutes_seconds_template, minutes, seconds)
        }
    }
}
