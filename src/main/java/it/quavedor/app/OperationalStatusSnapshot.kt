package it.quavedor.app

/**
 * The last recorded poll, send, licence sync and error, and the next automatic check; times are
 * epoch milliseconds and 0 means "never" or "not scheduled".
 */
data class OperationalStatusSnapshot(
    val lastPollAt: Long = 0L,
    val lastPollSummary: String = "",
    val lastSendAt: Long = 0L,
    val lastSendSummary: String = "",
    val lastLicenseSyncAt: Long = 0L,
    val lastLicenseSyncSummary: String = "",
    val lastLicenseSyncSucceeded: Boolean = false,
    val lastErrorAt: Long = 0L,
    val lastErrorSummary: String = "",
    val nextAutomationAt: Long = 0L
) {
    // True while every field still holds its default.
    val isEmpty: Boolean
        get() = this == OperationalStatusSnapshot()
}
