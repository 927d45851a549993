/*
 * Keeps the app's settings, one pending SMS job, a last-completed-job marker, a bounded job
 * history and an operational status snapshot in two SharedPreferences files with the same name.
 * One file is in normal storage and the other in device-protected storage. Every save writes both
 * files. Most loads read the normal file first, fall back to the device-protected one, and copy
 * what they found into the other file, so either file can stand in for the other. The constructor
 * reconciles the two files once. String fields of the config and the pending job pass through
 * SecureStorage before they are stored.
 */
package it.quavedor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Separate instances still share the companion lock, so instances on different threads serialize
 * their locked sections against each other.
 */
class ConfigStore(context: Context) {

    /**
     * Uses the application context so the store does not hold on to an Activity or Service that
     * was passed in.
     */
    private val appContext = context.applicationContext
    /**
     * This is the credential-protected file, which is the preferred source on every read.
     */
    private val primaryPreferences: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Mirror in device-protected storage, readable before the user unlocks after boot.
    private val bootPreferences: SharedPreferences = createBootPreferences(appContext)
    /**
     * SecureStorage handles the encryption for the config fields and the pending-job fields; no
     * other keys pass through it.
     */
    private val secureStorage = SecureStorage(appContext)

    init {
        // Reconciles the two files once, before any caller can read. Without this step, a value
        // written only to the boot file (or only to the primary file) would stay missing from the
        // other file until a matching load ran.
        synchronized(lock) { syncMirrors() }
    }

    /**
     * Writes the same fields to both files inside the lock, so a concurrent load cannot copy a
     * half-updated config from one file to the other.
     */
    fun save(config: AppConfig) {
        synchronized(lock) {
            writeConfig(primaryPreferences, config)
            writeConfig(bootPreferences, config)
        }
    }

    /**
     * Returns null only when neither file holds all four encrypted config strings, each of which
     * must decrypt.
     */
    fun load(): AppConfig? {
        synchronized(lock) {
            // When the primary copy is complete, it is written back to both files, which refreshes
            // the boot mirror with the primary values.
            readConfig(primaryPreferences)?.let { config ->
                writeConfig(primaryPreferences, config)
                writeConfig(bootPreferences, config)
                return config
            }

            // Reached when the primary file is missing a field or a field fails to decrypt; a
            // complete boot copy is then restored into both files.
            return readConfig(bootPreferences)?.also { config ->
                writeConfig(primaryPreferences, config)
                writeConfig(bootPreferences, config)
            }
        }
    }

    /**
     * Passing null removes every pending-job key from both files, which is how a finished job is
     * dropped.
     */
    fun savePendingJob(job: PendingJob?) {
        synchronized(lock) {
            writePendingJob(primaryPreferences, job)
            writePendingJob(bootPreferences, job)
        }
    }

    /**
     * Follows the same order as load(): primary first, then boot, and whichever copy is found is
     * written to both files.
     */
    fun loadPendingJob(): PendingJob? {
        synchronized(lock) {
            readPendingJob(primaryPreferences)?.let { job ->
                writePendingJob(primaryPreferences, job)
                writePendingJob(bootPreferences, job)
                return job
            }

            return readPendingJob(bootPreferences)?.also { job ->
                writePendingJob(primaryPreferences, job)
                writePendingJob(bootPreferences, job)
            }
        }
    }

    /**
     * These writes take no lock. apply() updates the in-memory value at once and writes it to disk
     * in the background.
     */
    fun saveAutomationEnabled(enabled: Boolean) {
        primaryPreferences.edit().putBoolean(KEY_AUTOMATION_ENABLED, enabled).apply()
        bootPreferences.edit().putBoolean(KEY_AUTOMATION_ENABLED, enabled).apply()
    }

    /**
     * Returns true when neither file holds the flag, so automation counts as enabled until it is
     * turned off explicitly. Unlike the other loads, this read copies nothing between the files.
     */
    fun isAutomationEnabled(): Boolean {
        return when {
            primaryPreferences.contains(KEY_AUTOMATION_ENABLED) -> {
                primaryPreferences.getBoolean(KEY_AUTOMATION_ENABLED, true)
            }
            bootPreferences.contains(KEY_AUTOMATION_ENABLED) -> {
                bootPreferences.getBoolean(KEY_AUTOMATION_ENABLED, true)
            }
            else -> true
        }
    }

    /**
     * Stores only the option's millis, so loading maps the number back to an option through
     * fromMillis.
     */
    fun savePollingInterval(option: PollingIntervalOption) {
        primaryPreferences.edit().putLong(KEY_POLLING_INTERVAL_MS, option.millis).apply()
        bootPreferences.edit().putLong(KEY_POLLING_INTERVAL_MS, option.millis).apply()
    }

    /**
     * A stored primary value wins even when it equals the default. Reading it also fills the boot
     * file when that file lacks the key.
     */
    fun loadPollingInterval(): PollingIntervalOption {
        val primaryValue = if (primaryPreferences.contains(KEY_POLLING_INTERVAL_MS)) {
            primaryPreferences.getLong(
                KEY_POLLING_INTERVAL_MS,
                PollingIntervalOption.default.millis
            )
        } else {
            null
        }

        if (primaryValue != null) {
            // Only a missing boot key is filled here; a differing boot value is left unchanged.
            if (!bootPreferences.contains(KEY_POLLING_INTERVAL_MS)) {
                bootPreferences.edit().putLong(KEY_POLLING_INTERVAL_MS, primaryValue).apply()
            }
            return PollingIntervalOption.fromMillis(primaryValue)
        }

        // Reached only when the primary file lacks the key, so copying the boot value back fills
        // the primary file.
        val bootValue = if (bootPreferences.contains(KEY_POLLING_INTERVAL_MS)) {
            bootPreferences.getLong(
                KEY_POLLING_INTERVAL_MS,
                PollingIntervalOption.default.millis
            )
        } else {
            null
        }
        if (bootValue != null && !primaryPreferences.contains(KEY_POLLING_INTERVAL_MS)) {
            primaryPreferences.edit().putLong(KEY_POLLING_INTERVAL_MS, bootValue).apply()
        }
        // When neither file holds the key, fromMillis receives null.
        return PollingIntervalOption.fromMillis(bootValue)
    }

    /**
     * Which copy counts as present depends on the snapshot's isEmpty. A non-empty primary copy
     * overwrites the boot copy.
     */
    fun loadOperationalSnapshot(): OperationalStatusSnapshot {
        synchronized(lock) {
            val primarySnapshot = readOperationalSnapshot(primaryPreferences)
            // An empty primary snapshot falls through to the boot file, even though it may have
            // been read from keys that exist.
            if (!primarySnapshot.isEmpty) {
                writeOperationalSnapshot(bootPreferences, primarySnapshot)
                return primarySnapshot
            }

            val bootSnapshot = readOperationalSnapshot(bootPreferences)
            if (!bootSnapshot.isEmpty) {
                writeOperationalSnapshot(primaryPreferences, bootSnapshot)
            }
            // When both copies are empty, the empty boot snapshot is returned and neither file is
            // changed.
            return bootSnapshot
        }
    }

    /**
     * The summary is trimmed, and a blank summary is stored as "-". For example, "  done " becomes
     * "done" and "   " becomes "-".
     */
    fun saveLastPoll(summary: String, occurredAt: Long = System.currentTimeMillis()) {
        updateOperationalSnapshot { snapshot ->
            snapshot.copy(
                lastPollAt = occurredAt,
                lastPollSummary = summary.trim().ifBlank { "-" }
            )
        }
    }

    fun saveLastSend(summary: String, occurredAt: Long = System.currentTimeMillis()) {
        updateOperationalSnapshot { snapshot ->
            snapshot.copy(
                lastSendAt = occurredAt,
                lastSendSummary = summary.trim().ifBlank { "-" }
            )
        }
    }

    /**
     * Records the outcome flag along with the time and summary, so readers can tell a failed sync
     * from a successful one.
     */
    fun saveLastLicenseSync(
        summary: String,
        success: Boolean,
        occurredAt: Long = System.currentTimeMillis()
    ) {
        updateOperationalSnapshot { snapshot ->
            snapshot.copy(
                lastLicenseSyncAt = occurredAt,
                lastLicenseSyncSummary = summary.trim().ifBlank { "-" },
                lastLicenseSyncSucceeded = success
            )
        }
    }

    fun saveLastError(summary: String, occurredAt: Long = System.currentTimeMillis()) {
        updateOperationalSnapshot { snapshot ->
            snapshot.copy(
                lastErrorAt = occurredAt,
                lastErrorSummary = summary.trim().ifBlank { "-" }
            )
        }
    }

    /**
     * Negative times are clamped, so -5 is stored as 0.
     */
    fun saveNextAutomationAt(nextAt: Long) {
        updateOperationalSnapshot { snapshot ->
            snapshot.copy(nextAutomationAt = nextAt.coerceAtLeast(0L))
        }
    }

    /**
     * Blank ids are ignored. Only one id is kept, so each call replaces the previous marker in
     * both files.
     */
    fun saveRecentlyCompletedJob(jobId: String, completedAt: Long = System.currentTimeMillis()) {
        if (jobId.isBlank()) {
            return
        }
        writeRecentlyCompleted(primaryPreferences, jobId, completedAt)
        writeRecentlyCompleted(bootPreferences, jobId, completedAt)
    }

    /**
     * Returns true only for the most recently saved id, and only while fewer than
     * RECENT_COMPLETED_TTL_MS have passed since it was completed.
     */
    fun wasRecentlyCompleted(jobId: String, now: Long = System.currentTimeMillis()): Boolean {
        if (jobId.isBlank()) {
            return false
        }

        val primaryJobId = primaryPreferences.getString(KEY_LAST_COMPLETED_JOB_ID, null)
        val primaryCompletedAt = primaryPreferences.getLong(KEY_LAST_COMPLETED_JOB_AT, 0L)
        // For example, with completedAt 1000000: a now of 1899999 gives 899999, which is below
        // 900000, so the result is true; a now of 1900000 gives false. A stored time of 0 never
        // matches.
        if (
            primaryJobId == jobId &&
            primaryCompletedAt > 0L &&
            now - primaryCompletedAt < RECENT_COMPLETED_TTL_MS
        ) {
            // The marker is copied to the boot file only when that file has no id at all. An older
            // id already stored there is not replaced.
            if (!bootPreferences.contains(KEY_LAST_COMPLETED_JOB_ID)) {
                writeRecentlyCompleted(bootPreferences, primaryJobId, primaryCompletedAt)
            }
            return true
        }

        // Checked only when the primary marker does not match, for example when it holds another
        // id or has expired.
        val bootJobId = bootPreferences.getString(KEY_LAST_COMPLETED_JOB_ID, null)
        val bootCompletedAt = bootPreferences.getLong(KEY_LAST_COMPLETED_JOB_AT, 0L)
        if (
            bootJobId == jobId &&
            bootCompletedAt > 0L &&
            now - bootCompletedAt < RECENT_COMPLETED_TTL_MS
        ) {
            if (!primaryPreferences.contains(KEY_LAST_COMPLETED_JOB_ID)) {
                writeRecentlyCompleted(primaryPreferences, bootJobId, bootCompletedAt)
            }
            return true
        }

        return false
    }

    /**
     * Builds the new entry outside the lock, so the lock covers only the read, prepend and write
     * steps.
     */
    fun appendHistory(
        status: String,
        title: String,
        detail: String,
        occurredAt: Long = System.currentTimeMillis()
    ) {
        // The status is trimmed but may end up empty. readHistory later shows an empty status as
        // "INFO".
        val normalizedStatus = status.trim()
        val normalizedTitle = title.trim().ifBlank { "System" }
        val normalizedDetail = detail.trim().ifBlank { "-" }
        val newEntry = JobHistoryEntry(
            occurredAt = occurredAt,
            status = normalizedStatus,
            title = normalizedTitle,
            detail = normalizedDetail
        )
        // loadHistory takes the same lock again. JVM monitors are reentrant, so this nested lock
        // does not deadlock.
        synchronized(lock) {
            val updatedEntries = loadHistory().toMutableList()
            // Entries are kept newest first, so index 0 is always the latest entry.
            updatedEntries.add(0, newEntry)
            // Keeps the first MAX_HISTORY_ENTRIES entries. When a 26th entry is added, the oldest
            // entry is the one dropped.
            val boundedEntries = updatedEntries.take(MAX_HISTORY_ENTRIES)
            writeHistory(primaryPreferences, boundedEntries)
            writeHistory(bootPreferences, boundedEntries)
        }
    }

    /**
     * A primary history that cannot be parsed reads as empty, so the boot copy is used and then
     * restored into the primary file.
     */
    fun loadHistory(): List<JobHistoryEntry> {
        synchronized(lock) {
            val primaryEntries = readHistory(primaryPreferences)
            if (primaryEntries.isNotEmpty()) {
                writeHistory(bootPreferences, primaryEntries)
                return primaryEntries
            }

            val bootEntries = readHistory(bootPreferences)
            if (bootEntries.isNotEmpty()) {
                writeHistory(primaryPreferences, bootEntries)
            }
            return bootEntries
        }
    }

    fun saveHistoryFilter(filter: HistoryFilter) {
        primaryPreferences.edit().putString(KEY_HISTORY_FILTER, filter.storageValue).apply()
        bootPreferences.edit().putString(KEY_HISTORY_FILTER, filter.storageValue).apply()
    }

    /**
     * The value is passed to fromStorage without a check, so how an unknown string is handled
     * depends on HistoryFilter.
     */
    fun loadHistoryFilter(): HistoryFilter {
        val primaryValue = primaryPreferences.getString(KEY_HISTORY_FILTER, null)
        if (primaryValue != null) {
            if (!bootPreferences.contains(KEY_HISTORY_FILTER)) {
                bootPreferences.edit().putString(KEY_HISTORY_FILTER, primaryValue).apply()
            }
            return HistoryFilter.fromStorage(primaryValue)
        }

        val bootValue = bootPreferences.getString(KEY_HISTORY_FILTER, null)
        if (bootValue != null && !primaryPreferences.contains(KEY_HISTORY_FILTER)) {
            primaryPreferences.edit().putString(KEY_HISTORY_FILTER, bootValue).apply()
        }
        return HistoryFilter.fromStorage(bootValue)
    }

    /**
     * Removes only the history key. The filter and every other value stay in place.
     */
    fun clearHistory() {
        synchronized(lock) {
            primaryPreferences.edit().remove(KEY_HISTORY).apply()
            bootPreferences.edit().remove(KEY_HISTORY).apply()
        }
    }

    /**
     * Wipes the config, the pending job, the completed-job marker and the snapshot. It keeps the
     * automation flag, history, filter and polling interval.
     */
    fun clear() {
        synchronized(lock) {
            // These values must be read before the files are cleared, because the loads below
            // would fall back to defaults once the files are empty.
            val automationEnabled = isAutomationEnabled()
            val history = loadHistory()
            val historyFilter = loadHistoryFilter()
            val pollingInterval = loadPollingInterval()
            // clear() through apply() takes effect in memory at once, so the saves that follow see
            // empty files and write into them.
            primaryPreferences.edit().clear().apply()
            bootPreferences.edit().clear().apply()
            // This always writes a value, so a flag that was never set becomes an explicit true.
            saveAutomationEnabled(automationEnabled)
            if (history.isNotEmpty()) {
                writeHistory(primaryPreferences, history)
                writeHistory(bootPreferences, history)
            }
            saveHistoryFilter(historyFilter)
            savePollingInterval(pollingInterval)
        }
    }

    // Copies each value that exists in only one of the two stores into the other.
    private fun syncMirrors() {
        // Each value is copied only when one file has it and the other does not. When both files
        // hold different values, both are left as they are.
        val primaryConfig = readConfig(primaryPreferences)
        val bootConfig = readConfig(bootPreferences)
        when {
            primaryConfig != null && bootConfig == null -> writeConfig(bootPreferences, primaryConfig)
            primaryConfig == null && bootConfig != null -> writeConfig(primaryPreferences, bootConfig)
        }

        val primaryJob = readPendingJob(primaryPreferences)
        val bootJob = readPendingJob(bootPreferences)
        when {
            primaryJob != null && bootJob == null -> writePendingJob(bootPreferences, primaryJob)
            primaryJob == null && bootJob != null -> writePendingJob(primaryPreferences, bootJob)
        }

        when {
            // This uses contains() rather than reading a value, because a stored false must be
            // copied as well.
            primaryPreferences.contains(KEY_AUTOMATION_ENABLED) &&
                !bootPreferences.contains(KEY_AUTOMATION_ENABLED) -> {
                bootPreferences.edit()
                    .putBoolean(
                        KEY_AUTOMATION_ENABLED,
                        primaryPreferences.getBoolean(KEY_AUTOMATION_ENABLED, true)
                    )
                    .apply()
            }
            !primaryPreferences.contains(KEY_AUTOMATION_ENABLED) &&
                bootPreferences.contains(KEY_AUTOMATION_ENABLED) -> {
                primaryPreferences.edit()
                    .putBoolean(
                        KEY_AUTOMATION_ENABLED,
                        bootPreferences.getBoolean(KEY_AUTOMATION_ENABLED, true)
                    )
                    .apply()
            }
        }

        when {
            primaryPreferences.contains(KEY_POLLING_INTERVAL_MS) &&
                !bootPreferences.contains(KEY_POLLING_INTERVAL_MS) -> {
                bootPreferences.edit()
                    .putLong(
                        KEY_POLLING_INTERVAL_MS,
                        primaryPreferences.getLong(
                            KEY_POLLING_INTERVAL_MS,
                            PollingIntervalOption.default.millis
                        )
                    )
                    .apply()
            }
            !primaryPreferences.contains(KEY_POLLING_INTERVAL_MS) &&
                bootPreferences.contains(KEY_POLLING_INTERVAL_MS) -> {
                primaryPreferences.edit()
                    .putLong(
                        KEY_POLLING_INTERVAL_MS,
                        bootPreferences.getLong(
                            KEY_POLLING_INTERVAL_MS,
                            PollingIntervalOption.default.millis
                        )
                    )
                    .apply()
            }
        }

        when {
            primaryPreferences.contains(KEY_HISTORY_FILTER) &&
                !bootPreferences.contains(KEY_HISTORY_FILTER) -> {
                bootPreferences.edit()
                    .putString(
                        KEY_HISTORY_FILTER,
                        primaryPreferences.getString(
                            KEY_HISTORY_FILTER,
                            HistoryFilter.ALL.storageValue
                        )
                    )
                    .apply()
            }
            !primaryPreferences.contains(KEY_HISTORY_FILTER) &&
                bootPreferences.contains(KEY_HISTORY_FILTER) -> {
                primaryPreferences.edit()
                    .putString(
                        KEY_HISTORY_FILTER,
                        bootPreferences.getString(
                            KEY_HISTORY_FILTER,
                            HistoryFilter.ALL.storageValue
                        )
                    )
                    .apply()
            }
        }

        // The marker counts as absent when its id is null or blank. The timestamp is copied along
        // with the id, even when it is 0.
        val primaryLastCompletedId = primaryPreferences.getString(KEY_LAST_COMPLETED_JOB_ID, null)
        val primaryLastCompletedAt = primaryPreferences.getLong(KEY_LAST_COMPLETED_JOB_AT, 0L)
        val bootLastCompletedId = bootPreferences.getString(KEY_LAST_COMPLETED_JOB_ID, null)
        val bootLastCompletedAt = bootPreferences.getLong(KEY_LAST_COMPLETED_JOB_AT, 0L)
        when {
            !primaryLastCompletedId.isNullOrBlank() && bootLastCompletedId.isNullOrBlank() -> {
                writeRecentlyCompleted(
                    bootPreferences,
                    primaryLastCompletedId,
                    primaryLastCompletedAt
                )
            }
            primaryLastCompletedId.isNullOrBlank() && !bootLastCompletedId.isNullOrBlank() -> {
                writeRecentlyCompleted(
                    primaryPreferences,
                    bootLastCompletedId,
                    bootLastCompletedAt
                )
            }
        }

        // A history that fails to parse counts as empty here, so it is overwritten by the other
        // file's copy.
        val primaryHistory = readHistory(primaryPreferences)
        val bootHistory = readHistory(bootPreferences)
        when {
            primaryHistory.isNotEmpty() && bootHistory.isEmpty() -> writeHistory(bootPreferences, primaryHistory)
            primaryHistory.isEmpty() && bootHistory.isNotEmpty() -> writeHistory(primaryPreferences, bootHistory)
        }

        val primaryOperationalSnapshot = readOperationalSnapshot(primaryPreferences)
        val bootOperationalSnapshot = readOperationalSnapshot(bootPreferences)
        when {
            !primaryOperationalSnapshot.isEmpty && bootOperationalSnapshot.isEmpty -> {
                writeOperationalSnapshot(bootPreferences, primaryOperationalSnapshot)
            }
            primaryOperationalSnapshot.isEmpty && !bootOperationalSnapshot.isEmpty -> {
                writeOperationalSnapshot(primaryPreferences, bootOperationalSnapshot)
            }
        }
    }

    /**
     * Only staging is stored in plain form; the other four fields go through encryptValue.
     */
    private fun writeConfig(preferences: SharedPreferences, config: AppConfig) {
        preferences.edit()
            .putString(KEY_DOMAIN, encryptValue(config.merchantDomain))
            .putString(KEY_POLLING_URL, encryptValue(config.pollingUrl))
            .putString(KEY_DEVICE_ID, encryptValue(config.deviceId))
            .putString(KEY_LICENSE_ID, encryptValue(config.licenseId))
            .putBoolean(KEY_STAGING, config.staging)
            .apply()
    }

    /**
     * A missing, blank or undecryptable field makes the whole config null. Callers cannot tell
     * this apart from no config at all.
     */
    private fun readConfig(preferences: SharedPreferences): AppConfig? {
        val merchantDomain = decryptValue(preferences.getString(KEY_DOMAIN, null)) ?: return null
        val pollingUrl = decryptValue(preferences.getString(KEY_POLLING_URL, null)) ?: return null
        val deviceId = decryptValue(preferences.getString(KEY_DEVICE_ID, null)) ?: return null
        val licenseId = decryptValue(preferences.getString(KEY_LICENSE_ID, null)) ?: return null
        // A missing staging key reads as false and does not make the config null.
        val staging = preferences.getBoolean(KEY_STAGING, false)
        return AppConfig(
            merchantDomain = merchantDomain,
            pollingUrl = pollingUrl,
            deviceId = deviceId,
            licenseId = licenseId,
            staging = staging
        )
    }

    private fun writePendingJob(preferences: SharedPreferences, job: PendingJob?) {
        val editor = preferences.edit()
        // A null job removes every job key, including the retry and error fields, so no stale
        // field remains for the next job.
        if (job == null) {
            editor.remove(KEY_JOB_ID)
            editor.remove(KEY_JOB_TITLE)
            editor.remove(KEY_JOB_SMS)
            editor.remove(KEY_JOB_RECIPIENTS)
            editor.remove(KEY_JOB_SENT_LOCALLY)
            editor.remove(KEY_JOB_SENT_COUNT)
            editor.remove(KEY_JOB_COMPLETION_RETRY_COUNT)
            editor.remove(KEY_JOB_NEXT_COMPLETION_RETRY_AT)
            editor.remove(KEY_JOB_LAST_COMPLETION_ERROR)
        } else {
            editor.putString(KEY_JOB_ID, encryptValue(job.jobId))
            editor.putString(KEY_JOB_TITLE, encryptValue(job.title))
            editor.putString(KEY_JOB_SMS, encryptValue(job.smsText))
            // The recipients list is stored as one encrypted JSON array string.
            editor.putString(KEY_JOB_RECIPIENTS, encryptValue(JSONArray(job.recipients).toString()))
            editor.putBoolean(KEY_JOB_SENT_LOCALLY, job.sentLocally)
            editor.putInt(KEY_JOB_SENT_COUNT, job.sentCount)
            editor.putInt(KEY_JOB_COMPLETION_RETRY_COUNT, job.completionRetryCount)
            editor.putLong(KEY_JOB_NEXT_COMPLETION_RETRY_AT, job.nextCompletionRetryAt)
            editor.putString(
                KEY_JOB_LAST_COMPLETION_ERROR,
                encryptValue(job.lastCompletionError)
            )
        }
        editor.apply()
    }

    /**
     * Requires the id, title, SMS text and recipients to be present and to decrypt. The counters
     * and retry fields fall back to 0 or false.
     */
    private fun readPendingJob(preferences: SharedPreferences): PendingJob? {
        val jobId = decryptValue(preferences.getString(KEY_JOB_ID, null)) ?: return null
        val title = decryptValue(preferences.getString(KEY_JOB_TITLE, null)) ?: return null
        val smsText = decryptValue(preferences.getString(KEY_JOB_SMS, null)) ?: return null
        val recipientsJson = decryptValue(preferences.getString(KEY_JOB_RECIPIENTS, null)) ?: return null
        val recipientsArray = JSONArray(recipientsJson)
        // Blank recipients are dropped, so a stored ["a", "", "b"] loads as [a, b].
        val recipients = buildList {
            for (index in 0 until recipientsArray.length()) {
                val value = recipientsArray.optString(index)
                if (value.isNotBlank()) {
                    add(value)
                }
            }
        }
        val sentLocally = preferences.getBoolean(KEY_JOB_SENT_LOCALLY, false)
        val sentCount = preferences.getInt(KEY_JOB_SENT_COUNT, 0)
        val completionRetryCount = preferences.getInt(KEY_JOB_COMPLETION_RETRY_COUNT, 0)
        val nextCompletionRetryAt = preferences.getLong(
            KEY_JOB_NEXT_COMPLETION_RETRY_AT,
            0L
        )
        // The error text is optional. When it is missing or fails to decrypt, it loads as an empty
        // string.
        val lastCompletionError = decryptValue(
            preferences.getString(KEY_JOB_LAST_COMPLETION_ERROR, null)
        ).orEmpty()
        return PendingJob(
            jobId = jobId,
            title = title,
            smsText = smsText,
            recipients = recipients,
            sentLocally = sentLocally,
            sentCount = sentCount,
            completionRetryCount = completionRetryCount,
            nextCompletionRetryAt = nextCompletionRetryAt,
            lastCompletionError = lastCompletionError
        )
    }

    private fun encryptValue(value: String?): String? {
        return secureStorage.encrypt(value)
    }

    /**
     * A null or blank input returns null without calling SecureStorage.
     */
    private fun decryptValue(value: String?): String? {
        if (value.isNullOrBlank()) {
            return null
        }
        // Any exception thrown while decrypting becomes null, so a value that cannot be decrypted
        // is treated like a missing one.
        return runCatching { secureStorage.decrypt(value) }.getOrNull()
    }

    /**
     * Writes the id and timestamp in one editor, so they are applied together.
     */
    private fun writeRecentlyCompleted(
        preferences: SharedPreferences,
        jobId: String?,
        completedAt: Long
    ) {
        preferences.edit()
            .putString(KEY_LAST_COMPLETED_JOB_ID, jobId)
            .putLong(KEY_LAST_COMPLETED_JOB_AT, completedAt)
            .apply()
    }

    /**
     * The lambda runs while the lock is held, so it should not block for long.
     */
    private fun updateOperationalSnapshot(
        transform: (OperationalStatusSnapshot) -> OperationalStatusSnapshot
    ) {
        // Read, transform, and write back the whole snapshot, so each saveLast* call keeps the
        // fields it does not touch; updates run one at a time, so none is lost.
        synchronized(lock) {
            // This call goes through the fallback in loadOperationalSnapshot, so an update can
            // start from the boot copy when the primary copy is empty.
            val currentSnapshot = loadOperationalSnapshot()
            val updatedSnapshot = transform(currentSnapshot)
            writeOperationalSnapshot(primaryPreferences, updatedSnapshot)
            writeOperationalSnapshot(bootPreferences, updatedSnapshot)
        }
    }

    private fun writeOperationalSnapshot(
        preferences: SharedPreferences,
        snapshot: OperationalStatusSnapshot
    ) {
        val editor = preferences.edit()
        // An empty snapshot removes the keys instead of writing zeros.
        if (snapshot.isEmpty) {
            editor.remove(KEY_LAST_POLL_AT)
            editor.remove(KEY_LAST_POLL_SUMMARY)
            editor.remove(KEY_LAST_SEND_AT)
            editor.remove(KEY_LAST_SEND_SUMMARY)
            editor.remove(KEY_LAST_LICENSE_SYNC_AT)
            editor.remove(KEY_LAST_LICENSE_SYNC_SUMMARY)
            editor.remove(KEY_LAST_LICENSE_SYNC_SUCCEEDED)
            editor.remove(KEY_LAST_ERROR_AT)
            editor.remove(KEY_LAST_ERROR_SUMMARY)
            editor.remove(KEY_NEXT_AUTOMATION_AT)
        } else {
            editor.putLong(KEY_LAST_POLL_AT, snapshot.lastPollAt)
            editor.putString(KEY_LAST_POLL_SUMMARY, snapshot.lastPollSummary)
            editor.putLong(KEY_LAST_SEND_AT, snapshot.lastSendAt)
            editor.putString(KEY_LAST_SEND_SUMMARY, snapshot.lastSendSummary)
            editor.putLong(KEY_LAST_LICENSE_SYNC_AT, snapshot.lastLicenseSyncAt)
            editor.putString(KEY_LAST_LICENSE_SYNC_SUMMARY, snapshot.lastLicenseSyncSummary)
            editor.putBoolean(KEY_LAST_LICENSE_SYNC_SUCCEEDED, snapshot.lastLicenseSyncSucceeded)
            editor.putLong(KEY_LAST_ERROR_AT, snapshot.lastErrorAt)
            editor.putString(KEY_LAST_ERROR_SUMMARY, snapshot.lastErrorSummary)
            editor.putLong(KEY_NEXT_AUTOMATION_AT, snapshot.nextAutomationAt)
        }
        editor.apply()
    }

    /**
     * Missing keys read as 0, "" or false. The keys are read in plain form, without decryption.
     */
    private fun readOperationalSnapshot(preferences: SharedPreferences): OperationalStatusSnapshot {
        return OperationalStatusSnapshot(
            lastPollAt = preferences.getLong(KEY_LAST_POLL_AT, 0L),
            lastPollSummary = preferences.getString(KEY_LAST_POLL_SUMMARY, "").orEmpty(),
            lastSendAt = preferences.getLong(KEY_LAST_SEND_AT, 0L),
            lastSendSummary = preferences.getString(KEY_LAST_SEND_SUMMARY, "").orEmpty(),
            lastLicenseSyncAt = preferences.getLong(KEY_LAST_LICENSE_SYNC_AT, 0L),
            lastLicenseSyncSummary = preferences.getString(
                KEY_LAST_LICENSE_SYNC_SUMMARY,
                ""
            ).orEmpty(),
            lastLicenseSyncSucceeded = preferences.getBoolean(
                KEY_LAST_LICENSE_SYNC_SUCCEEDED,
                false
            ),
            lastErrorAt = preferences.getLong(KEY_LAST_ERROR_AT, 0L),
            lastErrorSummary = preferences.getString(KEY_LAST_ERROR_SUMMARY, "").orEmpty(),
            nextAutomationAt = preferences.getLong(KEY_NEXT_AUTOMATION_AT, 0L)
        )
    }

    /**
     * Each entry becomes an object with four fields, and the whole list is stored as one JSON
     * array string, replacing the previous one.
     */
    private fun writeHistory(preferences: SharedPreferences, history: List<JobHistoryEntry>) {
        val jsonArray = JSONArray()
        history.forEach { entry ->
            jsonArray.put(
                JSONObject().apply {
                    put("occurredAt", entry.occurredAt)
                    put("status", entry.status)
                    put("title", entry.title)
                    put("detail", entry.detail)
                }
            )
        }
        preferences.edit().putString(KEY_HISTORY, jsonArray.toString()).apply()
    }

    /**
     * A missing or blank value returns an empty list without attempting to parse it.
     */
    private fun readHistory(preferences: SharedPreferences): List<JobHistoryEntry> {
        val rawValue = preferences.getString(KEY_HISTORY, null).orEmpty()
        if (rawValue.isBlank()) {
            return emptyList()
        }

        // Any parse error gives an empty list instead of an exception.
        return runCatching {
            val jsonArray = JSONArray(rawValue)
            buildList {
                for (index in 0 until jsonArray.length()) {
                    // Elements that are not JSON objects are skipped. Blank fields get the same
                    // defaults that appendHistory uses for title and detail.
                    val entry = jsonArray.optJSONObject(index) ?: continue
                    add(
                        JobHistoryEntry(
                            occurredAt = entry.optLong("occurredAt", 0L),
                            status = entry.optString("status").ifBlank { "INFO" },
                            title = entry.optString("title").ifBlank { "System" },
                            detail = entry.optString("detail").ifBlank { "-" }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Uses the same file name as the primary store, but inside device-protected storage, a context
     * method available from API level 24.
     */
    private fun createBootPreferences(context: Context): SharedPreferences {
        return context
            .createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    companion object {
        // The screen and the automation service use their own stores on different threads; reads
        // write back what they found, so each read or write of config, pending job, history and
        // snapshot runs alone.
        private val lock = Any()
        /**
         * Both files use this name, one in each storage area.
         */
        private const val PREFS_NAME = "quavedor_app"
        private const val KEY_DOMAIN = "domain"
        private const val KEY_POLLING_URL = "polling_url"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LICENSE_ID = "license_id"
        private const val KEY_STAGING = "staging"
        private const val KEY_AUTOMATION_ENABLED = "automation_enabled"
        private const val KEY_POLLING_INTERVAL_MS = "polling_interval_ms"
        private const val KEY_HISTORY_FILTER = "history_filter"
        private const val KEY_JOB_ID = "job_id"
        private const val KEY_JOB_TITLE = "job_title"
        private const val KEY_JOB_SMS = "job_sms"
        private const val KEY_JOB_RECIPIENTS = "job_recipients"
        private const val KEY_JOB_SENT_LOCALLY = "job_sent_locally"
        private const val KEY_JOB_SENT_COUNT = "job_sent_count"
        private const val KEY_JOB_COMPLETION_RETRY_COUNT = "job_completion_retry_count"
        private const val KEY_JOB_NEXT_COMPLETION_RETRY_AT = "job_next_completion_retry_at"
        private const val KEY_JOB_LAST_COMPLETION_ERROR = "job_last_completion_error"
        private const val KEY_LAST_COMPLETED_JOB_ID = "last_completed_job_id"
        private const val KEY_LAST_COMPLETED_JOB_AT = "last_completed_job_at"
        private const val KEY_LAST_POLL_AT = "last_poll_at"
        private const val KEY_LAST_POLL_SUMMARY = "last_poll_summary"
        private const val KEY_LAST_SEND_AT = "last_send_at"
        private const val KEY_LAST_SEND_SUMMARY = "last_send_summary"
        private const val KEY_LAST_LICENSE_SYNC_AT = "last_license_sync_at"
        private const val KEY_LAST_LICENSE_SYNC_SUMMARY = "last_license_sync_summary"
        private const val KEY_LAST_LICENSE_SYNC_SUCCEEDED = "last_license_sync_succeeded"
        private const val KEY_LAST_ERROR_AT = "last_error_at"
        private const val KEY_LAST_ERROR_SUMMARY = "last_error_summary"
        private const val KEY_NEXT_AUTOMATION_AT = "next_automation_at"
        private const val KEY_HISTORY = "job_history"
        /**
         * The window is 15 × 60 × 1000 = 900000 ms.
         */
        private const val RECENT_COMPLETED_TTL_MS = 15 * 60 * 1000L
        /**
         * The cap applies when an entry is added; a stored list that is longer is read back in
         * full.
         */
        private const val MAX_HISTORY_ENTRIES = 25
    }
}
