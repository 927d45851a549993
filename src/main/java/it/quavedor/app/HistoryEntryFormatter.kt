/*
 * Renders a history entry as three lines: the formatted timestamp with its bracketed status, then
 * the title, then the detail.
 */
package it.quavedor.app

import java.text.SimpleDateFormat
import java.util.Date

internal class HistoryEntryFormatter(
    private val formatter: SimpleDateFormat
) : (JobHistoryEntry) -> CharSequence {
    override fun invoke(entry: JobHistoryEntry): CharSequence {
        // occurredAt is read as epoch milliseconds, as Date(Long) expects.
        val timestamp = formatter.format(Date(entry.occurredAt))
        return "$timestamp  [${entry.status}]\n${entry.title}\n${entry.detail}"
    }
}
