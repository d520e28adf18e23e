/*
 * Holds either a preview state or, on failure, a message for the user.
 */
package ai.prileno.keyboard.app

data class HelpReplySplitSendStartResult(
    val state: SplitSendPreviewState?,
    val message: String?,
)
