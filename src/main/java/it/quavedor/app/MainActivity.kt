package it.quavedor.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import it.quavedor.app.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The one screen: pairing, polling, sending, automation, history and diagnostics. Network work
 * runs on a single background thread and its results are shown back on the main thread.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var store: ConfigStore
    private lateinit var api: LegacyApiClient
    private lateinit var processor: JobProcessor
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val historyFormatter = HistoryEntryFormatter(timeFormat)
    private val canUseStaging = BuildConfig.DEBUG || BuildConfig.TECH_MODE_ENABLED
    private var networkLost = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            networkLost = true
            mainHandler.post { showStatus(getString(R.string.status_network_unavailable)) }
        }

        override fun onAvailable(network: Network) {
            if (networkLost) {
                networkLost = false
                mainHandler.post { showStatus(getString(R.string.status_network_restored)) }
            }
        }
    }

    private val automationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshScreen()
            intent.getStringExtra(AutomationService.EXTRA_STATUS)?.let(::showStatus)
            intent.getStringExtra(AutomationService.EXTRA_POLLING)?.let { binding.textPollingResult.text = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = ConfigStore(this)
        api = LegacyApiClient()
        processor = JobProcessor(this, store, api)

        binding.textBuildInfo.text = getString(
            R.string.build_info_template,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE,
            getString(if (BuildConfig.DEBUG) R.string.build_type_debug else R.string.build_type_release),
            getString(if (BuildConfig.DEBUG) R.string.build_state_debug else R.string.build_state_release)
        )
        binding.switchEnvironment.isChecked = BuildConfig.DEFAULT_STAGING && canUseStaging
        binding.switchEnvironment.setOnCheckedChangeListener { _, checked ->
            if (checked && !canUseStaging) {
                binding.switchEnvironment.isChecked = false
                showStatus(getString(R.string.status_release_production_only))
            }
            showEnvironment()
        }
        binding.buttonActivate.setOnClickListener { activate() }
        binding.buttonRestorePairing.setOnClickListener { restorePairing() }
        binding.buttonClear.setOnClickListener { confirmClear() }
        binding.buttonCheckPolling.setOnClickListener { checkPolling() }
        binding.buttonSendJob.setOnClickListener { sendJob() }
        binding.buttonClearHistory.setOnClickListener {
            store.clearHistory()
            showHistory()
            showStatus(getString(R.string.status_history_cleared))
        }
        binding.buttonExportDiagnostics.setOnClickListener { exportDiagnostics() }

        binding.historyFilterGroup.check(filterButtonId(store.loadHistoryFilter()))
        binding.historyFilterGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                store.saveHistoryFilter(
                    when (checkedId) {
                        R.id.buttonFilterJobs -> HistoryFilter.JOBS
                        R.id.buttonFilterIssues -> HistoryFilter.ISSUES
                        else -> HistoryFilter.ALL
                    }
                )
                showHistory()
            }
        }

        val intervals = PollingIntervalOption.entries
        binding.editPollingInterval.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, intervals.map { getString(it.labelRes) })
        )
        binding.editPollingInterval.setOnItemClickListener { _, _, position, _ ->
            val option = intervals[position]
            store.savePollingInterval(option)
            showPollingInterval()
            showStatus(getString(R.string.status_polling_interval_updated_template, getString(option.labelRes)))
            if (store.isAutomationEnabled() && store.load() != null) {
                AutomationService.start(this, AutomationService.ACTION_RESCHEDULE)
            }
        }
        binding.switchAutomation.isChecked = store.isAutomationEnabled()
        binding.switchAutomation.setOnCheckedChangeListener { _, checked -> setAutomation(checked) }

        getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(networkCallback)
        // onResume, which always follows, fills the screen from the store.
        if (store.load() != null) {
            showStatus(getString(R.string.status_saved_config_available))
            if (store.isAutomationEnabled()) {
                setAutomation(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AutomationService.screenVisible = true
        val filter = IntentFilter(AutomationService.ACTION_SCREEN_UPDATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(automationReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(automationReceiver, filter)
        }
        refreshScreen()
    }

    override fun onPause() {
        unregisterReceiver(automationReceiver)
        AutomationService.screenVisible = false
        super.onPause()
    }

    override fun onDestroy() {
        getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(networkCallback)
        worker.shutdown()
        super.onDestroy()
    }

    private fun refreshScreen() {
        val config = store.load()
        binding.textSavedConfig.text = config?.let {
            getString(R.string.saved_config_template, it.merchantDomain, it.pollingUrl, environmentName(it.staging))
        } ?: getString(R.string.saved_config_empty)
        binding.chipMerchantDomain.visibility = if (config == null) View.GONE else View.VISIBLE
        binding.chipMerchantDomain.text = config?.let {
            getString(R.string.merchant_domain_badge_template, it.merchantDomain)
        }.orEmpty()
        val lastPoll = store.loadOperationalSnapshot().lastPollSummary
        binding.textPollingResult.text = when {
            lastPoll.isNotBlank() -> lastPoll
            config != null -> getString(R.string.polling_result_empty)
            else -> getString(R.string.polling_after_activation_hint)
        }
        showEnvironment()
        showPollingInterval()
        showAutomationState()
        showCurrentJob()
        showOperationalStatus()
        showHistory()
    }

    private fun showStatus(text: String) {
        binding.textStatus.text = text
    }

    private fun environmentName(staging: Boolean): String =
        getString(if (staging) R.string.environment_staging else R.string.environment_production)

    private fun showEnvironment() {
        val staging = binding.switchEnvironment.isChecked
        binding.switchEnvironment.text = getString(
            if (staging) R.string.environment_state_staging else R.string.environment_state_production
        )
        binding.textEnvironmentHint.text = if (canUseStaging) {
            environmentName(staging)
        } else {
            getString(R.string.environment_default_production_hint)
        }
    }

    private fun showPollingInterval() {
        val label = getString(store.loadPollingInterval().labelRes)
        binding.editPollingInterval.setText(label, false)
        binding.chipPollingState.text = getString(R.string.polling_state_template, label)
    }

    private fun showAutomationState() {
        binding.chipAutomationState.text = getString(
            if (store.isAutomationEnabled()) R.string.automation_state_enabled else R.string.automation_state_disabled
        )
    }

    private fun showCurrentJob() {
        val job = store.loadPendingJob()
        binding.buttonSendJob.text = getString(
            if (job?.sentLocally == true) R.string.button_complete_job else R.string.button_send_job
        )
        binding.textCurrentJob.text = when {
            job == null -> getString(R.string.current_job_empty)
            !job.sentLocally -> getString(
                R.string.current_job_ready_template,
                job.title,
                job.jobId,
                job.recipients.size,
                job.smsText
            )
            job.nextCompletionRetryAt > 0L -> getString(
                R.string.current_job_sent_retry_template,
                job.title,
                job.jobId,
                job.sentCount,
                job.recipients.size,
                job.completionRetryCount + 1,
                JobRetryPolicy.formatDelay(this, JobRetryPolicy.remainingCompletionDelayMillis(job))
            )
            else -> getString(R.string.current_job_sent_template, job.title, job.jobId, job.sentCount, job.recipients.size)
        }
    }

    private fun showOperationalStatus() {
        binding.textOperationalStatus.text = operationalStatusText()
    }

    private fun operationalStatusText(): String {
        val snapshot = store.loadOperationalSnapshot()
        if (snapshot.isEmpty) {
            return getString(R.string.operational_status_empty)
        }
        fun entry(at: Long, summary: String, none: Int): String =
            if (at > 0L) getString(R.string.operational_entry_template, timeFormat.format(Date(at)), summary) else getString(none)
        val now = System.currentTimeMillis()
        val nextCheck = when {
            snapshot.nextAutomationAt <= 0L -> getString(R.string.operational_value_not_scheduled)
            snapshot.nextAutomationAt <= now -> getString(R.string.operational_value_due_now)
            else -> getString(
                R.string.operational_next_entry_template,
                timeFormat.format(Date(snapshot.nextAutomationAt)),
                JobRetryPolicy.formatDelay(this, snapshot.nextAutomationAt - now)
            )
        }
        return listOf(
            getString(R.string.operational_last_poll_template, entry(snapshot.lastPollAt, snapshot.lastPollSummary, R.string.operational_value_no_poll)),
            getString(R.string.operational_next_check_template, nextCheck),
            getString(R.string.operational_last_send_template, entry(snapshot.lastSendAt, snapshot.lastSendSummary, R.string.operational_value_no_send)),
            getString(
                R.string.operational_last_license_sync_template,
                entry(snapshot.lastLicenseSyncAt, snapshot.lastLicenseSyncSummary, R.string.operational_value_no_license_sync)
            ),
            getString(R.string.operational_last_error_template, entry(snapshot.lastErrorAt, snapshot.lastErrorSummary, R.string.operational_value_no_error))
        ).joinToString("\n")
    }

    private fun filterButtonId(filter: HistoryFilter): Int = when (filter) {
        HistoryFilter.ALL -> R.id.buttonFilterAll
        HistoryFilter.JOBS -> R.id.buttonFilterJobs
        HistoryFilter.ISSUES -> R.id.buttonFilterIssues
    }

    private fun showHistory() {
        val history = store.loadHistory()
        val filter = store.loadHistoryFilter()
        val shown = history.filter(filter::matches)
        binding.textHistory.text = when {
            shown.isNotEmpty() -> shown.joinToString("\n\n") { historyFormatter(it) }
            history.isEmpty() -> getString(R.string.history_empty)
            else -> getString(R.string.history_empty_filtered)
        }
    }

    /** Runs work off the main thread, then shows its result and refreshes the screen. */
    private fun <T> runInBackground(work: () -> T, done: (T) -> Unit) {
        worker.execute {
            val result = work()
            mainHandler.post {
                if (!isDestroyed) {
                    refreshScreen()
                    done(result)
                }
            }
        }
    }

    private fun activate() {
        val domain = binding.editDomain.text?.toString().orEmpty().trim()
        val password = binding.editPassword.text?.toString().orEmpty()
        binding.layoutDomain.error = if (domain.isEmpty()) getString(R.string.validation_domain_required) else null
        binding.layoutPassword.error = if (password.isEmpty()) getString(R.string.validation_password_required) else null
        if (domain.isEmpty() || password.isEmpty()) {
            return
        }
        val staging = binding.switchEnvironment.isChecked && canUseStaging
        showStatus(getString(R.string.status_activating))
        runInBackground({
            val result = api.activate(domain, password, staging)
            val config = result.config
            if (result.success && config != null) {
                store.save(config)
                store.appendHistory(getString(R.string.history_label_pairing_ok), domain, result.message)
            } else {
                store.saveLastError(result.message)
                store.appendHistory(getString(R.string.history_label_pairing_fail), domain, result.message)
            }
            result
        }) { result ->
            // With automation on, the new pairing starts it as opening the screen would.
            if (result.success && store.isAutomationEnabled()) {
                setAutomation(true)
            }
            showStatus(result.message)
        }
    }

    private fun restorePairing() {
        val config = store.load()
        if (config == null) {
            showStatus(getString(R.string.restore_requires_saved_config))
            return
        }
        showStatus(getString(R.string.status_restoring_pairing))
        runInBackground({ processor.poll(config, withRetry = true) }) { outcome ->
            showStatus(
                when (outcome.kind) {
                    JobProcessor.PollKind.FAILED -> getString(R.string.status_pairing_restore_failed_template, outcome.summary)
                    JobProcessor.PollKind.NO_JOB, JobProcessor.PollKind.DUPLICATE_COMPLETED ->
                        getString(R.string.status_pairing_restored)
                    else -> getString(R.string.status_pairing_restored_with_job)
                }
            )
        }
    }

    private fun checkPolling() {
        val config = store.load()
        if (config == null) {
            binding.textPollingResult.text = getString(R.string.polling_requires_activation)
            return
        }
        binding.textPollingResult.text = getString(R.string.polling_checking)
        runInBackground({ processor.poll(config) }) { outcome -> binding.textPollingResult.text = outcome.summary }
    }

    private fun sendJob() {
        val config = store.load()
        val job = store.loadPendingJob()
        if (config == null || job == null) {
            showStatus(getString(R.string.status_no_pending_job))
            return
        }
        if (job.sentLocally) {
            showStatus(getString(R.string.status_confirming_job))
            runInBackground({ processor.complete(config, job) }) { outcome -> showStatus(outcome.statusText) }
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), REQUEST_SMS)
            return
        }
        showStatus(getString(R.string.status_sending_job))
        runInBackground({ processor.sendAndClose(config, job) }) { outcome -> showStatus(outcome.statusText) }
    }

    private fun setAutomation(enabled: Boolean) {
        store.saveAutomationEnabled(enabled)
        showAutomationState()
        if (!enabled) {
            stopService(Intent(this, AutomationService::class.java))
            showStatus(getString(R.string.status_automation_disabled))
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            showStatus(getString(R.string.status_automation_waiting_permission))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            return
        }
        AutomationService.start(this, AutomationService.ACTION_RUN)
        showStatus(getString(R.string.status_automation_enabled))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQUEST_SMS -> if (granted) sendJob() else showStatus(getString(R.string.status_sms_permission_denied))
            REQUEST_NOTIFICATIONS -> if (granted) {
                setAutomation(true)
            } else {
                binding.switchAutomation.isChecked = false
                showStatus(getString(R.string.status_notification_permission_denied))
            }
        }
    }

    private fun confirmClear() {
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_config_confirm_title)
            .setMessage(R.string.clear_config_confirm_message)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton(R.string.clear_config_confirm_action) { _, _ ->
                store.clear()
                stopService(Intent(this, AutomationService::class.java))
                refreshScreen()
                showStatus(getString(R.string.status_config_cleared))
            }
            .show()
    }

    private fun exportDiagnostics() {
        val report = diagnosticsReport()
        val subject = getString(R.string.diagnostics_share_subject)
        val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.diagnostics_support_email)))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, report)
        }
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, report)
        }
        try {
            when {
                email.resolveActivity(packageManager) != null ->
                    startActivity(Intent.createChooser(email, getString(R.string.diagnostics_share_title)))
                share.resolveActivity(packageManager) != null ->
                    startActivity(Intent.createChooser(share, getString(R.string.diagnostics_share_fallback_title)))
                else -> showStatus(getString(R.string.diagnostics_email_unavailable))
            }
        } catch (error: ActivityNotFoundException) {
            showStatus(getString(R.string.diagnostics_email_unavailable))
        }
    }

    // The activation password is never stored, and the device and licence keys stay out.
    private fun diagnosticsReport(): String {
        val none = getString(R.string.diagnostics_none)
        val config = store.load()
        val job = store.loadPendingJob()
        val history = store.loadHistory()
        return listOf(
            binding.textBuildInfo.text.toString(),
            binding.switchEnvironment.text.toString(),
            "",
            getString(R.string.hint_domain) + ": " + (config?.merchantDomain ?: none),
            "Polling URL: " + (config?.pollingUrl ?: none),
            "",
            getString(R.string.section_operational),
            operationalStatusText(),
            "",
            "Pending job: " + (job?.let { "${it.jobId} ${it.title}, ${it.sentCount}/${it.recipients.size} sent" } ?: none),
            "",
            getString(R.string.section_history),
            if (history.isEmpty()) getString(R.string.diagnostics_not_available) else history.joinToString("\n\n") { historyFormatter(it) }
        ).joinToString("\n")
    }

    private companion object {
        const val REQUEST_SMS = 1
        const val REQUEST_NOTIFICATIONS = 2
    }
}
