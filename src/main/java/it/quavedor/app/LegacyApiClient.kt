/*
 * Talks to two remote services over HTTP POST: a backend that activates the device and verifies
 * its license using JSON bodies, and a merchant polling endpoint that takes a JSON message
 * URL-encoded in a form field. activate posts the credentials and turns the backend reply into an
 * AppConfig, then polls the merchant with retry to check alignment. Later calls read their device
 * id, license id, polling URL and staging flag from that AppConfig. The four methods that send a
 * request build a payload, send it through executePost, parse the reply in a matching parse
 * method, and catch every exception into a failed result worded by networkErrorMessage. The class
 * keeps no fields, so nothing is shared between calls.
 */
package it.quavedor.app

import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class LegacyApiClient {
    /**
     * The backend reply alone decides success. A failed merchant poll afterwards keeps success and
     * config and only changes the message.
     */
    fun activate(
        merchantDomain: String,
        activationPassword: String,
        staging: Boolean
    ): ActivationResult {
        val payload = JSONObject().apply {
            put("merchant_domain", merchantDomain)
            put("activation_password", activationPassword)
            // deviceInfo is sent as a single joined string, not as a nested object.
            put("device_info", deviceInfo())
            put("carrier_code", "")
            put("app_version_name", BuildConfig.VERSION_NAME)
            put("app_version_code", BuildConfig.VERSION_CODE.toString())
        }

        return try {
            val rawResponse = postJson(
                "${backendBaseUrl(staging)}api/v1/devices/activate",
                payload
            )
            // Parsing can throw on an empty, HTML or non-JSON reply, and the catch below reports
            // that as a connection error.
            val backendActivation = parseActivationResponse(rawResponse, merchantDomain, staging)
            val activatedConfig = backendActivation.config
            // This return inside the try hands the backend's own failure result straight back, so
            // the polling step and the message rewrite are skipped.
            if (!backendActivation.success || activatedConfig == null) {
                return backendActivation
            }
            // Makes two attempts 1.2 s apart on the calling thread, which is blocked for the sleep
            // plus up to two network round trips.
            val pollingCheck = pollMerchantWithRetry(
                config = activatedConfig,
                attempts = 2,
                delayMs = 1_200L
            )
            backendActivation.copy(
                message = if (pollingCheck.success) {
                    "Service ready and device aligned"
                } else {
                    "Service ready, but the merchant has not confirmed the alignment yet. ${pollingCheck.message}"
                }
            )
        } catch (error: Exception) {
            ActivationResult(false, "Connection error: ${networkErrorMessage(error)}", null)
        }
    }

    /**
     * Builds a license payload and posts it to the backend, then derives validity and statuses
     * from the envelope's data object. A backend-level failure and a thrown exception both give
     * valid = false.
     */
    fun verifyLicense(
        config: AppConfig,
        smsCount: Int,
        reportedResult: Boolean = true,
        jobReference: String? = null,
        merchantEventAt: String? = null,
        deviceKey: String? = null
    ): LicenseSyncResult {
        val payload = JSONObject().apply {
            put("license_key", config.licenseId)
            if (!deviceKey.isNullOrBlank()) {
                put("device_key", deviceKey)
            }
            // Negative counts are sent as zero, for example -3 becomes 0.
            put("sms_count", smsCount.coerceAtLeast(0))
            put("reported_result", reportedResult)
            if (!jobReference.isNullOrBlank()) {
                put("job_ref", jobReference)
            }
            // A null or blank event time is replaced by the current time from legacyIsoNow.
            put("merchant_event_at", merchantEventAt?.takeIf { it.isNotBlank() } ?: legacyIsoNow())
        }

        return try {
            val backendResponse = parseBackendEnvelope(
                postJson("${backendBaseUrl(config.staging)}api/v1/licenses/verify", payload)
            )
            // Even on failure, any license and device statuses in the reply are passed on, so a
            // caller can tell the failure reasons apart.
            if (!backendResponse.success) {
                return LicenseSyncResult(
                    success = false,
                    message = backendFailureMessage(backendResponse, "License verification not confirmed"),
                    valid = false,
                    licenseStatus = backendResponse.statusOrNull("license_status"),
                    deviceStatus = backendResponse.statusOrNull("device_status")
                )
            }
            val data = backendResponse.data()
            val remoteLicenseStatus = backendResponse.statusOrNull("license_status")
                ?: data.optString("license_status").ifBlank { null }
            val remoteDeviceStatus = backendResponse.statusOrNull("device_status")
                ?: data.optString("device_status").ifBlank { null }
            // Validity is an explicit valid flag, or an active license paired with an absent or
            // active device. For example, "ACTIVE" with no device status gives true, and "active"
            // with device "suspended" gives false.
            val isValid = data.optBoolean("valid", false) ||
                (
                    remoteLicenseStatus.equals("active", ignoreCase = true) &&
                        (remoteDeviceStatus == null || remoteDeviceStatus.equals("active", ignoreCase = true))
                    )
            val verifiedAt = backendResponse.statusOrNull("verified_at")
                ?: data.optString("verified_at").ifBlank { null }
            LicenseSyncResult(
                success = true,
                message = when {
                    verifiedAt != null -> "License verified at $verifiedAt"
                    isValid -> "License verified"
                    else -> "License verification completed"
                },
                valid = isValid,
                licenseStatus = remoteLicenseStatus,
                deviceStatus = remoteDeviceStatus
            )
        } catch (error: Exception) {
            // This also covers parse errors from parseBackendEnvelope, not only socket failures.
            LicenseSyncResult(
                success = false,
                message = "License sync error: ${networkErrorMessage(error)}",
                valid = false
            )
        }
    }

    /**
     * Sends a type "90" message for the configured device to the merchant polling URL as form
     * field m. Any failure, including a malformed reply, becomes an unsuccessful result with no
     * job.
     */
    fun pollMerchant(config: AppConfig): PollingResult {
        return try {
            val payload = JSONObject().apply {
                put("ID_Device", config.deviceId)
                put("Type_Message", "90")
            }
            val rawResponse = postForm(config.pollingUrl, legacyFormBody(payload))
            parsePollingResponse(rawResponse)
        } catch (error: Exception) {
            PollingResult(false, "Merchant polling error: ${networkErrorMessage(error)}", false, null, null)
        }
    }

    /**
     * Returns the first successful poll. Otherwise it returns the result of the last attempt made.
     */
    fun pollMerchantWithRetry(
        config: AppConfig,
        attempts: Int = 2,
        delayMs: Long = 1_200L
    ): PollingResult {
        // Zero or negative attempts still make exactly one call.
        val safeAttempts = attempts.coerceAtLeast(1)
        var lastResult: PollingResult? = null

        repeat(safeAttempts) { attemptIndex ->
            val currentResult = pollMerchant(config)
            lastResult = currentResult
            if (currentResult.success) {
                return currentResult
            }
            // No sleep follows the final attempt. When attempts is below 1, the one call made also
            // skips the sleep.
            if (attemptIndex < attempts - 1) {
                try {
                    Thread.sleep(delayMs)
                } catch (interrupted: InterruptedException) {
                    // Restores the interrupt flag so the caller still sees the interruption, and
                    // stops retrying with this attempt's failed result.
                    Thread.currentThread().interrupt()
                    return currentResult
                }
            }
        }

        return lastResult
            ?: PollingResult(
                false,
                "Merchant polling error: response unavailable",
                false,
                null,
                null
            )
    }

    /**
     * Reports a finished job to the merchant as a type "120" message. Only a reply of type 121
     * with Result true counts as confirmed closure.
     */
    fun completeJob(
        config: AppConfig,
        job: PendingJob,
        sentCount: Int
    ): CompletionResult {
        val payload = JSONObject().apply {
            put("ID_Device", config.deviceId)
            put("Type_Message", "120")
            put(
                "Message",
                JSONObject().apply {
                    // Result is always sent as the string "True", and the SMS count is sent as a
                    // string rather than a number.
                    put("Result", "True")
                    put("tot_SMS", sentCount.toString())
                    put("Jobs", job.jobId)
                    // Uses the 12-digit minute-precision stamp from legacyNow, not the ISO form
                    // used for the backend.
                    put("Data", legacyNow())
                }
            )
        }

        return try {
            val rawResponse = postForm(config.pollingUrl, legacyFormBody(payload))
            parseCompletionResponse(rawResponse)
        } catch (error: Exception) {
            CompletionResult(false, "Merchant job closure error: ${networkErrorMessage(error)}", null)
        }
    }

    /**
     * Reads each field under its snake-case key first and falls back to an alternative key. For
     * example, data {"URL":"u","ID_Device":"d","license_key":"l"} yields an AppConfig with polling
     * URL u, device d and license l.
     */
    private fun parseActivationResponse(
        responseText: String,
        merchantDomain: String,
        staging: Boolean
    ): ActivationResult {
        val response = parseBackendEnvelope(responseText)
        if (!response.success) {
            return ActivationResult(
                success = false,
                message = backendFailureMessage(response, "Activation failed"),
                config = null
            )
        }
        val data = response.data()
        val pollingUrl = data.optString("polling_url").ifBlank { data.optString("URL") }
        val deviceKey = data.optString("device_key").ifBlank { data.optString("ID_Device") }
        val licenseKey = data.optString("license_key").ifBlank { data.optString("ID_License") }
        // If any of the three values is blank after both lookups, activation fails even though the
        // envelope reported success.
        if (pollingUrl.isBlank() || deviceKey.isBlank() || licenseKey.isBlank()) {
            return ActivationResult(false, "Incomplete backend response", null)
        }
        val message = data.optString("message").ifBlank { "Service ready" }
        return ActivationResult(
            true,
            message,
            AppConfig(merchantDomain, pollingUrl, deviceKey, licenseKey, staging)
        )
    }

    /**
     * Checks Result first. Only a true Result reaches the switch on Type_Message, where 91 builds
     * a PendingJob, 92 reports no job, and any other type succeeds with no job.
     */
    private fun parsePollingResponse(responseText: String): PollingResult {
        val json = parseResponseObject(responseText, "merchant")
        val isResult = json.optBoolean("Result", false)
        val messageType = json.optInt("Type_Message", -1)
        val messageObject = extractMessageObject(json)
        if (!isResult) {
            // The error code comes from Message.Code, falling back to Type_Message, and is dropped
            // unless positive. For example, a reply with neither field has -1, so only the text is
            // shown.
            val code = messageObject?.optInt("Code", messageType)?.takeIf { it > 0 }
            val message = extractMessageText(json, "Polling failed")
            val formatted = if (code != null) "Merchant response $code: $message" else message
            return PollingResult(false, formatted, false, null, responseText)
        }

        return when (messageType) {
            91 -> {
                val jobName = messageObject?.optString("TextJob")?.ifBlank { null } ?: "Untitled job"
                val recipients = extractRecipients(messageObject)
                val text = messageObject?.optString("TextSMS")?.ifBlank { null } ?: ""
                // Jobs may be a number or a string, and both become text, for example 42 becomes
                // "42". A missing or blank value becomes "-1".
                val jobId = (messageObject?.opt("Jobs")?.toString()).orEmpty().ifBlank { "-1" }
                PollingResult(
                    success = true,
                    message = buildString {
                        append("Job received: ")
                        append(jobName)
                        append(" (")
                        append(recipients.size)
                        append(" recipients)")
                        // The message shows at most the first 80 characters of the SMS text, and
                        // adds it only when that preview is not blank.
                        if (text.take(80).isNotBlank()) {
                            append("\nSMS: ")
                            append(text.take(80))
                        }
                    },
                    hasJob = true,
                    job = PendingJob(
                        jobId = jobId,
                        title = jobName,
                        smsText = text,
                        recipients = recipients
                    ),
                    rawResponse = responseText
                )
            }

            92 -> PollingResult(
                true,
                extractMessageText(json, "Device aligned. No jobs available."),
                false,
                null,
                responseText
            )

            else -> PollingResult(
                true,
                extractMessageText(json, "Merchant response $messageType"),
                false,
                null,
                responseText
            )
        }
    }

    /**
     * Both Result true and type 121 are required. A true Result with any other type is reported as
     * not confirmed.
     */
    private fun parseCompletionResponse(responseText: String): CompletionResult {
        val json = parseResponseObject(responseText, "merchant")
        val isResult = json.optBoolean("Result", false)
        val messageType = json.optInt("Type_Message", -1)
        val message = extractMessageText(json, "Merchant response $messageType")
        return if (isResult && messageType == 121) {
            CompletionResult(true, message.ifBlank { "Job closed successfully." }, responseText)
        } else {
            CompletionResult(false, message.ifBlank { "Job closure not confirmed by the merchant." }, responseText)
        }
    }

    /**
     * "ok" takes precedence over "result". A reply with neither key counts as success. For
     * example, {"ok":false,"result":true} fails, and {"data":{}} succeeds.
     */
    private fun parseBackendEnvelope(responseText: String): BackendEnvelope {
        val json = parseResponseObject(responseText, "backend")
        val success = when {
            json.has("ok") -> json.optBoolean("ok", false)
            json.has("result") -> json.optBoolean("result", false)
            else -> true
        }
        return BackendEnvelope(
            json = json,
            success = success,
            errorCode = json.optString("error").ifBlank { null },
            message = json.optString("message").ifBlank { null },
            details = json.optJSONObject("details")
        )
    }

    /**
     * Trims the reply and drops a leading byte-order mark, then rejects empty text and HTML error
     * pages before tokenizing. Every failure throws IllegalArgumentException, which callers catch
     * into failed results.
     */
    private fun parseResponseObject(responseText: String, sourceLabel: String): JSONObject {
        val normalized = responseText.trim().removePrefix("\uFEFF")
        if (normalized.isBlank()) {
            throw IllegalArgumentException("Risposta $sourceLabel vuota")
        }
        if (normalized.startsWith("<", ignoreCase = true)) {
            throw IllegalArgumentException("Risposta $sourceLabel HTML invece che JSON")
        }

        // The root value may also be a JSON object serialized as a string.
        val rootValue = JSONTokener(normalized).nextValue()
        // A reply such as "{\"Result\":true}", which is a JSON string holding an object, is
        // unwrapped and parsed a second time. Arrays, numbers and booleans at the root are
        // rejected.
        return when (rootValue) {
            is JSONObject -> rootValue
            is String -> {
                val nested = rootValue.trim()
                if (!nested.startsWith("{") || !nested.endsWith("}")) {
                    throw IllegalArgumentException("Risposta $sourceLabel non JSON")
                }
                JSONObject(nested)
            }
            else -> throw IllegalArgumentException("Risposta $sourceLabel non supportata")
        }
    }

    /**
     * Message may be an object or a string holding one. Anything else gives null, which callers
     * handle with safe calls.
     */
    private fun extractMessageObject(json: JSONObject): JSONObject? {
        return when (val messageValue = json.opt("Message")) {
            is JSONObject -> messageValue
            is String -> {
                val nested = messageValue.trim()
                if (nested.startsWith("{") && nested.endsWith("}")) JSONObject(nested) else null
            }
            else -> null
        }
    }

    /**
     * Uses Message.Text when Message is an object, and Message itself when it is a plain string.
     * Blank text or any other type falls back to the given default.
     */
    private fun extractMessageText(json: JSONObject, fallback: String): String {
        return when (val messageValue = json.opt("Message")) {
            is JSONObject -> messageValue.optString("Text").ifBlank { fallback }
            is String -> messageValue.ifBlank { fallback }
            else -> fallback
        }
    }

    /**
     * Accepts three shapes for Recipient: an array, an object whose values are taken and keys
     * ignored, or a delimited string. Entries are trimmed and blank ones dropped; for example, "a;
     * b,,c" gives [a, b, c].
     */
    private fun extractRecipients(message: JSONObject?): List<String> {
        if (message == null || !message.has("Recipient")) {
            return emptyList()
        }

        return when (val recipientValue = message.opt("Recipient")) {
            is JSONArray -> buildList {
                for (index in 0 until recipientValue.length()) {
                    val value = recipientValue.optString(index).trim()
                    if (value.isNotBlank()) {
                        add(value)
                    }
                }
            }

            is JSONObject -> buildList {
                val keys = recipientValue.keys()
                while (keys.hasNext()) {
                    val value = recipientValue.optString(keys.next()).trim()
                    if (value.isNotBlank()) {
                        add(value)
                    }
                }
            }

            is String -> recipientValue.split(',', ';')
                .map(String::trim)
                .filter(String::isNotBlank)

            else -> emptyList()
        }
    }

    private fun postForm(endpoint: String, body: String): String {
        return executePost(endpoint, body, "application/x-www-form-urlencoded; charset=UTF-8")
    }

    private fun postJson(endpoint: String, payload: JSONObject): String {
        return executePost(endpoint, payload.toString(), "application/json; charset=UTF-8")
    }

    /**
     * Opens a fresh connection per call with 15 s connect and read timeouts, writes the body as
     * UTF-8, and returns the whole reply as text. Exceptions propagate to the public callers'
     * catch blocks.
     */
    private fun executePost(endpoint: String, body: String, contentType: String): String {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", contentType)
            setRequestProperty("Accept", "application/json")
        }
        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val responseCode = connection.responseCode
            // Error responses are read from the error stream when one is available.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
            val responseText = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
            // A non-2xx reply with a body is returned rather than thrown, so a backend error
            // envelope can still reach backendFailureMessage. Only an empty error reply raises an
            // IOException.
            if (responseCode !in 200..299 && responseText.isBlank()) {
                throw IOException("HTTP $responseCode senza risposta")
            }
            return responseText
        } finally {
            // Runs after success and after any exception, so the connection is released either
            // way.
            connection.disconnect()
        }
    }

    // Merchant endpoints expect the JSON payload URL-encoded in the form field "m".
    private fun legacyFormBody(payload: JSONObject): String {
        // The whole JSON is form-encoded into a single field, for example {"a":"b c"} becomes
        // m=%7B%22a%22%3A%22b+c%22%7D.
        return "m=${URLEncoder.encode(payload.toString(), Charsets.UTF_8.name())}"
    }

    /**
     * Both URLs end with a slash, and callers append paths that start without one.
     */
    private fun backendBaseUrl(staging: Boolean): String {
        return if (staging) {
            "https://api-staging.service.example/"
        } else {
            "https://api.service.example/"
        }
    }

    private fun baseUrl(staging: Boolean): String {
        return if (staging) {
            "https://api-staging.service.example/KeyController/"
        } else {
            "https://api.service.example/KeyController/"
        }
    }

    /**
     * Known error codes map to fixed texts. Any other code, or none, uses the server's message, or
     * the fallback when that message is missing or blank.
     */
    private fun backendFailureMessage(response: BackendEnvelope, fallback: String): String {
        return when (response.errorCode) {
            "device_pairing_not_found" -> "No registered domain found or incorrect password"
            "device_not_activatable" -> "Device already registered"
            "device_not_active" -> "Device not active"
            "license_not_active" -> "License disabled"
            "license_device_pair_not_found" -> "License and device do not match"
            "validation_error" -> response.message?.ifBlank { fallback } ?: fallback
            else -> response.message?.ifBlank { fallback } ?: fallback
        }
    }

    /**
     * The three specific exceptions are subclasses of IOException, so they must be matched before
     * the IOException branch or their texts would never be chosen.
     */
    private fun networkErrorMessage(error: Exception): String = when (error) {
        is UnknownHostException -> "network unavailable"
        is ConnectException -> "connection refused"
        is SocketTimeoutException -> "network timeout"
        is IOException -> error.message?.ifBlank { "network error" } ?: "network error"
        else -> error.message?.ifBlank { "unknown error" } ?: "unknown error"
    }

    /**
     * A new formatter is created on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private fun legacyIsoNow(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        return formatter.format(Date())
    }

    /**
     * Blank parts are skipped but the Android part is always added. For example, manufacturer M,
     * model X and release 14 give "M - X - Android 14", and a blank model gives "M - Android 14".
     */
    private fun deviceInfo(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        val release = Build.VERSION.RELEASE?.trim().orEmpty()
        return buildList {
            if (manufacturer.isNotBlank()) add(manufacturer)
            if (model.isNotBlank()) add(model)
            add("Android $release")
        }.joinToString(" - ")
    }

    /**
     * Formats the current time in the device's default time zone to minute precision as 12 digits.
     */
    private fun legacyNow(): String {
        val formatter = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
        return formatter.format(Date())
    }

    /**
     * Wraps a parsed backend reply with its success flag, error code, message and details, so
     * failure wording and status lookups share one parse.
     */
    private data class BackendEnvelope(
        val json: JSONObject,
        val success: Boolean,
        val errorCode: String? = null,
        val message: String? = null,
        val details: JSONObject? = null
    ) {
        /**
         * When there is no "data" object, the root object itself serves as the data, so flat
         * replies are read the same way.
         */
        fun data(): JSONObject = json.optJSONObject("data") ?: json

        /**
         * A missing or blank value gives null. Non-string values come back as their text form via
         * optString.
         */
        fun statusOrNull(key: String): String? = data()
            .optString(key)
            .takeIf(String::isNotBlank)
    }
}
