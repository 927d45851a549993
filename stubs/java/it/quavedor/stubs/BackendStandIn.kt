package it.quavedor.stubs

// Stand-in for the vendor backend, serving HTTPS on 127.0.0.1:443 with the self-signed key store
// that the build makes (the JVM reaches it through stubs/hosts and trusts it as its trust store).
// POST api/v1/devices/activate checks merchant_domain and activation_password against
// stubs/merchants.json and answers the merchant stand-in's polling URL with a device key and a
// licence key that it makes; any other pair gets device_pairing_not_found.
// POST api/v1/licenses/verify is a licence server: it always refuses.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(merchantsFile: File, private val merchant: MerchantStandIn) {
    private val merchants = JSONArray(merchantsFile.readText())
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keyStoreFile = System.getProperty("javax.net.ssl.trustStore")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply { File(keyStoreFile).inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
            .apply { init(keyStore, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        )
        server.createContext("/api/v1/devices/activate") { exchange -> respondJson(exchange, activate(exchange)) }
        server.createContext("/api/v1/licenses/verify") { exchange ->
            respondJson(exchange, JSONObject().put("ok", false).put("error", "license_not_active"))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun activate(exchange: HttpExchange): JSONObject {
        val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val domain = request.optString("merchant_domain")
        val known = (0 until merchants.length()).map(merchants::getJSONObject).any {
            it.optString("merchant_domain") == domain &&
                it.optString("activation_password") == request.optString("activation_password")
        }
        if (!known) {
            return JSONObject().put("ok", false).put("error", "device_pairing_not_found")
        }
        return JSONObject().put("ok", true).put(
            "data",
            JSONObject()
                .put("polling_url", merchant.pollingUrl(domain))
                .put("device_key", "dev-" + UUID.randomUUID())
                .put("license_key", "lic-" + UUID.randomUUID())
        )
    }
}
