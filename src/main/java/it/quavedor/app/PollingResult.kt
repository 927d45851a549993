package it.quavedor.app

/**
 * Outcome of one merchant poll; job is set only when the merchant handed out a job.
 */
data class PollingResult(
    val success: Boolean,
    val message: String,
    val hasJob: Boolean,
    val job: PendingJob?,
    val rawResponse: String?
)
