/*
 * Outcome of one image upload, keyed by image and request id: a stored asset with the local file
 * paths it released, a cancellation, or a failure code with a retry flag.
 */
package ai.prileno.keyboard.app.helpreply

internal sealed interface HelpReplyImageUploadResult {
    data class Stored(
        val imageId: String,
        val requestId: String,
        val assetId: String,
        val releasedLocalFilePaths: List<String>
    ) : HelpReplyImageUploadResult

    data class Cancelled(
        val imageId: String,
        val requestId: String
    ) : HelpReplyImageUploadResult

    data class Failed(
        val imageId: String,
        val requestId: String,
        val code: String,
        val retryable: Boolean
    ) : HelpReplyImageUploadResult
}
