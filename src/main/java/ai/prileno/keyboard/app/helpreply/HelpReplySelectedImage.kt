/*
 * Pairs an image payload with its upload status, which starts as Local.
 */
package ai.prileno.keyboard.app.helpreply

internal data class HelpReplySelectedImage(
    val payload: HelpReplyImagePayload,
    val upload: HelpReplyImageUploadState = HelpReplyImageUploadState.Local
)
