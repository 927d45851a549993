/*
 * Counts successful local sends against total recipients, with an optional error message.
 */
package it.quavedor.app

data class LocalSendResult(
    val successCount: Int,
    val totalRecipients: Int,
    val errorMessage: String? = null
)
