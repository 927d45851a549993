/*
 * Carries an activation outcome: success flag, message, and optional app configuration.
 */
package it.quavedor.app

data class ActivationResult(
    val success: Boolean,
    val message: String,
    val config: AppConfig? = null
)
