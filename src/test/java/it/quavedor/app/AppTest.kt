/*
 * Base for the Robolectric tests. Before each test it prepares the keystore, starts the StandIns
 * servers and takes the application; after each test it removes the keystore again. Each instance
 * makes a fresh merchant domain, and config() points at that merchant's path on the server, so
 * jobs queued by one test cannot reach another. Tests queue jobs over HTTP, open MainActivity with
 * its view binding, and wait for work on background threads with awaitUntil.
 */
package it.quavedor.app

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import it.quavedor.app.databinding.ActivityMainBinding
import it.quavedor.stubs.KeystoreStandIn
import it.quavedor.stubs.StandIns
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs the keystore stand-in, brings up the server stand-ins and gives each test its own merchant. */
abstract class AppTest {
    protected lateinit var app: Application
    protected lateinit var merchantUrl: String
    /**
     * An 8-character random suffix, so each test class instance gets its own merchant queue on the
     * shared server.
     */
    protected val domain = "test-" + UUID.randomUUID().toString().take(8)

    @Before
    fun setUpStandIns() {
        KeystoreStandIn.install()
        // StandIns.start returns the base URL that both the merchant path and the queue path are
        // built on.
        merchantUrl = StandIns.start()
        app = RuntimeEnvironment.getApplication()
    }

    @After
    fun removeKeystore() {
        KeystoreStandIn.uninstall()
    }

    /**
     * Other tests check that "dev-1" and "lic-1" never appear in exported diagnostics, so these
     * values should stay distinctive.
     */
    protected fun config() = AppConfig(domain, "$merchantUrl/merchant/$domain", "dev-1", "lic-1", false)

    /**
     * Posts one job to the merchant queue using the field names Jobs, TextJob, TextSMS and
     * Recipient; check throws IllegalStateException on any reply other than 200.
     */
    protected fun queueJob(id: String, vararg recipients: String, text: String = "Hello from the shop") {
        val job = JSONObject().put("Jobs", id).put("TextJob", "Job $id").put("TextSMS", text)
            .put("Recipient", JSONArray(recipients.toList()))
        val connection = URL("$merchantUrl/queue/$domain").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(job.toString().toByteArray()) }
        check(connection.responseCode == 200)
        connection.disconnect()
    }

    protected fun open(): Pair<MainActivity, ActivityMainBinding> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The binding is attached to the first child of the content frame, which is the inflated
        // activity_main root.
        return activity to ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    /** Idles the main looper until the condition holds, giving background work up to 20 s. */
    protected fun awaitUntil(condition: () -> Boolean) {
        // 400 rounds of 50 ms give the 20 s limit. Idling before each check runs whatever
        // background work has posted to the main thread.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in time")
    }
}
