package it.quavedor.app

/**
 * occurredAt is epoch milliseconds, as the history formatter passes it straight to Date.
 */
data class JobHistoryEntry(
    val occurredAt: Long,
    val status: String,
    val title: String,
    val detail: String
)
