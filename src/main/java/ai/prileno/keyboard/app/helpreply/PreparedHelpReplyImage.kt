/*
 * Wraps a single image payload in its own type.
 */
package ai.prileno.keyboard.app.helpreply

internal data class PreparedHelpReplyImage(
    val payload: HelpReplyImagePayload
)
