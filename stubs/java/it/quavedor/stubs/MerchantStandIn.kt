package it.quavedor.stubs

// Stand-in for a merchant's service: plain HTTP on a loopback port, one polling URL per merchant
// domain (/merchant/<domain>). It reads the form field m as LegacyApiClient sends it:
// Type_Message 90 answers 91 with the oldest open job of that merchant, or 92 when none is open;
// Type_Message 120 closes the named open job (121), or answers Result false for a job it does not
// hold open. Jobs are queued from a JSON file read at start ({"domain": [job, ...]}) or by a POST of
// one job's JSON to /queue/<domain>.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class MerchantStandIn(jobsFile: File? = null) {
    private val openJobs = mutableMapOf<String, MutableList<JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        jobsFile?.takeIf(File::exists)?.let { file ->
            val byDomain = JSONObject(file.readText())
            byDomain.keys().forEach { domain ->
                val jobs = byDomain.getJSONArray(domain)
                for (index in 0 until jobs.length()) queue(domain, jobs.getJSONObject(index))
            }
        }
        server.createContext("/merchant/") { exchange -> respondJson(exchange, poll(exchange)) }
        server.createContext("/queue/") { exchange ->
            queue(exchange.requestURI.path.removePrefix("/queue/"), JSONObject(body(exchange)))
            respondJson(exchange, JSONObject().put("queued", true))
        }
        server.start()
    }

    fun pollingUrl(domain: String) = "$baseUrl/merchant/$domain"

    fun queue(domain: String, job: JSONObject) = synchronized(openJobs) {
        openJobs.getOrPut(domain) { mutableListOf() }.add(job)
    }

    fun stop() = server.stop(0)

    private fun poll(exchange: HttpExchange): JSONObject {
        val domain = exchange.requestURI.path.removePrefix("/merchant/")
        val form = body(exchange).split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val request = JSONObject(form.getValue("m"))
        return synchronized(openJobs) {
            val jobs = openJobs[domain].orEmpty()
            when (request.optString("Type_Message")) {
                "90" -> jobs.firstOrNull()?.let { job ->
                    JSONObject().put("Result", true).put("Type_Message", 91).put("Message", job)
                } ?: JSONObject().put("Result", true).put("Type_Message", 92)
                    .put("Message", JSONObject().put("Text", "Device aligned. No jobs available."))
                "120" -> {
                    val jobId = request.getJSONObject("Message").optString("Jobs")
                    val job = jobs.firstOrNull { it.opt("Jobs")?.toString() == jobId }
                    if (job != null) {
                        openJobs.getValue(domain).remove(job)
                        JSONObject().put("Result", true).put("Type_Message", 121)
                            .put("Message", JSONObject().put("Text", "Job $jobId closed."))
                    } else {
                        JSONObject().put("Result", false).put("Type_Message", 120)
                            .put("Message", JSONObject().put("Code", 404).put("Text", "Job $jobId is not open."))
                    }
                }
                else -> JSONObject().put("Result", false).put("Message", "Unknown Type_Message")
            }
        }
    }

    private fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
}

/** Answers 200 with a JSON body; both stand-ins reply this way. */
internal fun respondJson(exchange: HttpExchange, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
