/*
 * Upload status of one image: local, uploading under a request id, stored as an asset, or failed
 * with a code and retry flag.
 */
package ai.prileno.keyboard.app.helpreply

internal sealed interface HelpReplyImageUploadState {
    data object Local : HelpReplyImageUploadState

    data class Uploading(val requestId: String) : HelpReplyImageUploadState

    data class Stored(val assetId: String) : HelpReplyImageUploadState

    data class Failed(
        val code: String,
        val retryable: Boolean
    ) : HelpReplyImageUploadState
}
