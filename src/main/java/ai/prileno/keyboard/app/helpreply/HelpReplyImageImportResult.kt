/*
 * Models the three ways an image import can end: applied with per-outcome counts, failed with a
 * message, or cancelled.
 */
package ai.prileno.keyboard.app.helpreply

sealed interface HelpReplyImageImportResult {
    data class Applied(
        val acceptedCount: Int,
        val duplicateCount: Int,
        val rejectedCount: Int,
    ) : HelpReplyImageImportResult

    data class Failed(
        val message: String,
    ) : HelpReplyImageImportResult

    data object Cancelled : HelpReplyImageImportResult
}
