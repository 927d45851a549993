package it.quavedor.app

import androidx.annotation.StringRes

/**
 * millis is the persisted value, so an option's duration must not change once it has shipped.
 */
enum class PollingIntervalOption(@StringRes val labelRes: Int, val millis: Long) {
    ONE_MINUTE(R.string.polling_interval_1_minute, 60_000L),
    THREE_MINUTES(R.string.polling_interval_3_minutes, 180_000L),
    FIVE_MINUTES(R.string.polling_interval_5_minutes, 300_000L),
    TEN_MINUTES(R.string.polling_interval_10_minutes, 600_000L),
    THIRTY_MINUTES(R.string.polling_interval_30_minutes, 1_800_000L),
    ONE_HOUR(R.string.polling_interval_1_hour, 3_600_000L),
    SIX_HOURS(R.string.polling_interval_6_hours, 21_600_000L);

    companion object {
        val default: PollingIntervalOption = FIVE_MINUTES

        // A missing or unknown stored value falls back to the default option.
        fun fromMillis(millis: Long?): PollingIntervalOption {
            return entries.firstOrNull { it.millis == millis } ?: default
        }
    }
}
