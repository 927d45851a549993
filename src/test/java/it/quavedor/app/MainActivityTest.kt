package it.quavedor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun openingScreenShowsSavedConfiguration() {
        ConfigStore(app).save(config())
        val (_, screen) = open()
        assertTrue(screen.textSavedConfig.text.contains(domain))
        assertEquals("Version 2.0.0-beta1 (2000016), release, production build", screen.textBuildInfo.text.toString())
        assertEquals("Merchant: $domain", screen.chipMerchantDomain.text.toString())
        assertEquals("Every 5 minutes", screen.chipPollingState.text.toString())
        assertEquals(app.getString(R.string.history_empty), screen.textHistory.text.toString())
    }
}
