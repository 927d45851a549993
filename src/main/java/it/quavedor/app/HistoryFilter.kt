/*
 * Decides which history entries each filter shows by exact status string, and turns a stored
 * string back into a filter.
 */
package it.quavedor.app

enum class HistoryFilter(val storageValue: String) {
    ALL("all"),
    JOBS("jobs"),
    ISSUES("issues");

    fun matches(entry: JobHistoryEntry): Boolean {
        return when (this) {
            ALL -> true
            // Matching is exact and case-sensitive, so a status outside both sets is shown only
            // under ALL.
            JOBS -> entry.status in setOf("JOB RECEIVED", "JOB CLOSED", "PARTIAL SEND")
            ISSUES -> entry.status in setOf("PAIRING FAIL", "SEND FAILED", "MERCHANT RETRY")
        }
    }

    companion object {
        fun fromStorage(value: String?): HistoryFilter {
            // Unknown or null values fall back to ALL; for example, fromStorage("x") returns ALL.
            return entries.firstOrNull { it.storageValue == value } ?: ALL
        }
    }
}
