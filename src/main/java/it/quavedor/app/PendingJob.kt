package it.quavedor.app

/**
 * A merchant job held on the device until the merchant confirms its closure; the counters record
 * the local send and the closure retries that follow it.
 */
data class PendingJob(
    val jobId: String,
    val title: String,
    val smsText: String,
    val recipients: List<String>,
    val sentLocally: Boolean = false,
    val sentCount: Int = 0,
    val completionRetryCount: Int = 0,
    val nextCompletionRetryAt: Long = 0L,
    val lastCompletionError: String = ""
)
