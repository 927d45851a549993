package it.quavedor.stubs

// Brings up the merchant and backend stand-ins once per JVM for the start and the tests; the
// merchant's URL is kept in the system property quavedor.merchant, which every class loader sees.

import java.io.File

object StandIns {
    private const val MERCHANT_PROPERTY = "quavedor.merchant"

    /** Starts both stand-ins unless this JVM already has them; returns the merchant's base URL. */
    @Synchronized
    fun start(jobsFile: File? = null): String {
        System.getProperty(MERCHANT_PROPERTY)?.let { return it }
        val merchant = MerchantStandIn(jobsFile)
        BackendStandIn(File("stubs/merchants.json"), merchant)
        System.setProperty(MERCHANT_PROPERTY, merchant.baseUrl)
        return merchant.baseUrl
    }
}
