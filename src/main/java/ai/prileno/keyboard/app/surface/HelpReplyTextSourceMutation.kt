/*
 * Result of a paste; nextText is the newline-joined state text, or null if blank.
 */
package ai.prileno.keyboard.app.surface

data class HelpReplyTextSourceMutation(
    val nextState: HelpReplyTextSourceState,
    val accepted: Boolean,
    val duplicateClipboard: Boolean = false,
) {
    val nextText: String? get() = nextState.combinedText.takeIf(String::isNotBlank)
}
