/*
 * These tests call LegacyApiClient directly against local HTTP servers. Activation and licence
 * checks go to the backend; polling and closing go to the config's pollingUrl. cannedConfig starts
 * a server that returns one fixed 200 body and points pollingUrl at it, so reply parsing can be
 * tested without a merchant that holds jobs. Only the latest canned server is remembered: a test
 * that needs a second one stops the first, and @After stops whatever is left.
 */
package it.quavedor.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LegacyApiClient against the stand-ins, and its parsing rules against canned merchant replies. */
@RunWith(RobolectricTestRunner::class)
class LegacyApiClientTest : AppTest() {
    private val api = LegacyApiClient()
    private var canned: HttpServer? = null

    @After
    fun stopCanned() {
        canned?.stop(0)
    }

    private fun cannedConfig(body: String): AppConfig {
        // Port 0 lets the system choose a free port, which is read back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path and request gets the same body.
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        canned = server
        return config().copy(pollingUrl = "http://127.0.0.1:${server.address.port}/")
    }

    @Test
    fun activationChecksThePairAtTheBackend() {
        val good = api.activate("bakery.example.org", "fresh-bread", staging = false)
        assertTrue(good.success)
        assertTrue(good.config!!.pollingUrl.endsWith("/merchant/bakery.example.org"))
        assertTrue(good.config!!.deviceId.isNotBlank() && good.config!!.licenseId.isNotBlank())

        val wrong = api.activate("bakery.example.org", "stale-bread", staging = true)
        assertEquals(ActivationResult(false, "No registered domain found or incorrect password"), wrong)
    }

    @Test
    fun pollAndCloseRoundTrip() {
        queueJob("77", "+391", "+392", text = "Hello")
        val polled = api.pollMerchant(config())
        assertEquals(PendingJob("77", "Job 77", "Hello", listOf("+391", "+392")), polled.job)
        assertTrue(api.completeJob(config(), polled.job!!, 2).success)
        // After the first closure the merchant no longer holds job 77, so closing it again fails
        // with the merchant's Text. rawResponse is taken from the result itself, so its content is
        // not checked.
        val again = api.completeJob(config(), polled.job!!, 2)
        assertEquals(CompletionResult(false, "Job 77 is not open.", again.rawResponse), again)
        // An empty queue counts as success without a job.
        val empty = api.pollMerchant(config())
        assertTrue(empty.success && !empty.hasJob)
    }

    @Test
    fun recipientsAsTextAndDoubleEncodedReplyAreAccepted() {
        val reply = """{"Result":true,"Type_Message":91,"Message":{"Jobs":5,"TextJob":"","TextSMS":"Hi","Recipient":"+391; +392,,+393"}}"""
        // quote turns the whole reply into a JSON string that holds JSON. The client accepts it,
        // splits "+391; +392,,+393" on ';' and ',', trims each part and drops the empty ones,
        // which gives three numbers. The numeric Jobs becomes the id "5", and the empty TextJob
        // becomes "Untitled job".
        val job = api.pollMerchant(cannedConfig(org.json.JSONObject.quote(reply))).job!!
        assertEquals(PendingJob("5", "Untitled job", "Hi", listOf("+391", "+392", "+393")), job)
    }

    @Test
    fun refusalsAndUnexpectedRepliesAreFailures() {
        val refused = api.pollMerchant(cannedConfig("""{"Result":false,"Message":{"Code":403,"Text":"Device blocked"}}"""))
        // Result false with a Code and a Text gives "Merchant response <Code>: <Text>".
        assertEquals("Merchant response 403: Device blocked", refused.message)
        stopCanned()
        val html = api.pollMerchant(cannedConfig("<html>maintenance</html>"))
        assertEquals("Merchant polling error: Risposta merchant HTML invece che JSON", html.message)
        stopCanned()
        // Result is true, but a Type_Message other than the close acknowledgment still counts as a
        // failed closure.
        val wrongType = api.completeJob(cannedConfig("""{"Result":true,"Type_Message":92}"""), PendingJob("1", "t", "s", emptyList()), 1)
        assertFalse(wrongType.success)
        // The backend refuses every licence check, which the client reports as "License disabled".
        val license = api.verifyLicense(config(), 2)
        assertEquals(LicenseSyncResult(false, "License disabled"), license)
    }
}
