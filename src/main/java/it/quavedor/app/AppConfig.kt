/*
 * Holds merchant domain, polling URL, device and license identifiers, and a staging flag.
 */
package it.quavedor.app

data class AppConfig(
    val merchantDomain: String,
    val pollingUrl: String,
    val deviceId: String,
    val licenseId: String,
    val staging: Boolean
)
