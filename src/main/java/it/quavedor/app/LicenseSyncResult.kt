/*
 * Reports a license sync outcome with a message, a validity flag, and optional license and device
 * statuses.
 */
package it.quavedor.app

data class LicenseSyncResult(
    val success: Boolean,
    val message: String,
    val valid: Boolean = false,
    val licenseStatus: String? = null,
    val deviceStatus: String? = null
)
