package it.quavedor.app

import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

/**
 * The poll -> send -> close -> report flow that the screen's buttons and the automation service
 * both run. Every step records its result in ConfigStore; the outcomes carry the texts that the
 * screen (status) and the automation notification show. Network calls block: call off the main
 * thread.
 */
class JobProcessor(
    private val context: Context,
    private val store: ConfigStore,
    private val api: LegacyApiClient
) {
    enum class PollKind { FAILED, NO_JOB, NEW_JOB, DUPLICATE_PENDING, DUPLICATE_COMPLETED }

    data class PollOutcome(val kind: PollKind, val summary: String, val job: PendingJob?)

    data class SendOutcome(val closed: Boolean, val statusText: String, val notificationText: String)

    fun poll(config: AppConfig, withRetry: Boolean = false): PollOutcome {
        val result = if (withRetry) api.pollMerchantWithRetry(config) else api.pollMerchant(config)
        val job = result.job
        val outcome = when {
            !result.success -> {
                store.saveLastError(result.message)
                PollOutcome(PollKind.FAILED, result.message, null)
            }
            job == null -> PollOutcome(PollKind.NO_JOB, result.message, null)
            store.loadPendingJob()?.jobId == job.jobId -> PollOutcome(
                PollKind.DUPLICATE_PENDING,
                context.getString(R.string.polling_duplicate_pending_template, job.jobId),
                job
            )
            store.wasRecentlyCompleted(job.jobId) -> PollOutcome(
                PollKind.DUPLICATE_COMPLETED,
                context.getString(R.string.polling_duplicate_completed_template, job.jobId),
                job
            )
            else -> {
                store.savePendingJob(job)
                store.appendHistory(label(R.string.history_label_job_received), job.title, result.message)
                PollOutcome(PollKind.NEW_JOB, result.message, job)
            }
        }
        store.saveLastPoll(outcome.summary)
        return outcome
    }

    /** Sends the job's SMS to each recipient, then closes it at the merchant. */
    fun sendAndClose(config: AppConfig, job: PendingJob): SendOutcome {
        val sendResult = try {
            sendSms(job)
        } catch (error: Exception) {
            val reason = error.message ?: context.getString(R.string.error_unavailable)
            store.saveLastError(reason)
            store.appendHistory(label(R.string.history_label_job_send_failed), job.title, reason)
            return SendOutcome(
                false,
                context.getString(R.string.status_job_send_exception_template, reason),
                context.getString(R.string.notification_status_send_failed_template, reason)
            )
        }
        store.saveLastSend(
            context.getString(
                R.string.status_job_partial_result_template,
                sendResult.successCount,
                sendResult.totalRecipients
            )
        )
        if (sendResult.successCount == 0) {
            val reason = sendResult.errorMessage ?: context.getString(R.string.status_job_send_failed)
            store.saveLastError(reason)
            store.appendHistory(label(R.string.history_label_job_send_failed), job.title, reason)
            return SendOutcome(
                false,
                context.getString(R.string.status_job_send_failed),
                context.getString(R.string.notification_status_send_failed_template, reason)
            )
        }
        val sentJob = job.copy(sentLocally = true, sentCount = sendResult.successCount)
        store.savePendingJob(sentJob)
        return complete(config, sentJob)
    }

    /** Closes a job already sent locally; a closure the merchant does not confirm is rescheduled. */
    fun complete(config: AppConfig, job: PendingJob): SendOutcome {
        val completion = api.completeJob(config, job, job.sentCount)
        val license = api.verifyLicense(config, job.sentCount, completion.success, job.jobId)
        store.saveLastLicenseSync(license.message, license.success)
        store.appendHistory(
            label(if (license.success) R.string.history_label_license_sync_ok else R.string.history_label_license_sync_fail),
            job.title,
            license.message
        )
        val total = job.recipients.size
        val partial = job.sentCount < total
        if (completion.success) {
            store.savePendingJob(null)
            store.saveRecentlyCompletedJob(job.jobId)
            store.appendHistory(
                label(if (partial) R.string.history_label_job_partial else R.string.history_label_job_completed),
                job.title,
                completion.message
            )
            return if (partial) {
                SendOutcome(
                    true,
                    context.getString(R.string.status_job_sent_partial_and_closed_template, job.sentCount, total),
                    context.getString(R.string.notification_status_completed_partial_template, job.sentCount, total)
                )
            } else {
                SendOutcome(
                    true,
                    context.getString(R.string.status_job_sent_and_closed),
                    context.getString(R.string.notification_status_completed)
                )
            }
        }
        val attempt = job.completionRetryCount + 1
        val delayMs = JobRetryPolicy.completionRetryDelayMillis(attempt)
        val retryJob = job.copy(
            completionRetryCount = attempt,
            nextCompletionRetryAt = System.currentTimeMillis() + delayMs,
            lastCompletionError = completion.message
        )
        store.savePendingJob(retryJob)
        store.saveLastError(completion.message)
        store.appendHistory(label(R.string.history_label_job_retry), job.title, completion.message)
        val delay = JobRetryPolicy.formatDelay(context, delayMs)
        // Right after the send, the status says the SMS went out locally; later attempts say retry.
        val status = when {
            attempt > 1 && partial ->
                context.getString(R.string.status_job_completion_retry_partial_template, job.sentCount, total, delay)
            attempt > 1 -> context.getString(R.string.status_job_completion_retry_template, delay)
            else -> {
                val sent = if (partial) {
                    context.getString(R.string.status_job_sent_partial_local_only_template, job.sentCount, total)
                } else {
                    context.getString(R.string.status_job_sent_local_only)
                }
                sent + " " + context.getString(R.string.status_completion_retry_waiting_template, delay)
            }
        }
        return SendOutcome(false, status, completionWaitingText(job, delay))
    }

    /** The notification text for a job sent locally whose closure is retried after [delay]. */
    fun completionWaitingText(job: PendingJob, delay: String): String =
        if (job.sentCount < job.recipients.size) {
            context.getString(
                R.string.notification_status_completion_waiting_partial_template,
                job.sentCount,
                job.recipients.size,
                delay
            )
        } else {
            context.getString(R.string.notification_status_completion_waiting_template, delay)
        }

    // Each recipient counts as sent once the platform accepted the message for it, through the
    // manager of the default SMS subscription.
    private fun sendSms(job: PendingJob): LocalSendResult {
        val smsManager = context.getSystemService(SmsManager::class.java)!!
            .createForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
        var sent = 0
        var lastError: String? = null
        job.recipients.forEach { recipient ->
            try {
                val parts = smsManager.divideMessage(job.smsText)
                if (parts.size > 1) {
                    smsManager.sendMultipartTextMessage(recipient, null, parts, null, null)
                } else {
                    smsManager.sendTextMessage(recipient, null, job.smsText, null, null)
                }
                sent++
            } catch (error: Exception) {
                lastError = "$recipient: ${error.message}"
            }
        }
        return LocalSendResult(sent, job.recipients.size, lastError)
    }

    private fun label(resId: Int): String = context.getString(resId)
}
