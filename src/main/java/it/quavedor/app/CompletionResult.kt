/*
 * Reports a completion outcome with a message and, optionally, the raw response text.
 */
package it.quavedor.app

data class CompletionResult(
    val success: Boolean,
    val message: String,
    val rawResponse: String? = null
)
