/*
 * Decides how incoming help-reply text changes the source state. Input is trimmed, and blank input
 * is rejected. Append mode adds a new item unless that clipboard version is already stored. Every
 * other case replaces the state with one item. Repeating the same single item returns the state
 * unchanged and not accepted.
 */
package ai.prileno.keyboard.app.surface

object HelpReplyTextSourcePolicy {
    fun apply(
        currentState: HelpReplyTextSourceState,
        incomingText: String,
        mode: HelpReplyPasteMode,
        isOnboardingSource: Boolean,
        clipboardVersion: String?,
    ): HelpReplyTextSourceMutation {
        val incoming = incomingText.trim()
        if (incoming.isBlank()) {
            return HelpReplyTextSourceMutation(currentState, accepted = false)
        }
        // Append applies only to non-onboarding sources that already have items; an empty state
        // falls through to replacement.
        if (mode == HelpReplyPasteMode.Append && !isOnboardingSource && !currentState.isEmpty) {
            if (clipboardVersion != null && currentState.items.any { it.clipboardVersion == clipboardVersion }) {
                return HelpReplyTextSourceMutation(currentState, accepted = false, duplicateClipboard = true)
            }
            return HelpReplyTextSourceMutation(
                nextState = currentState.copy(
                    items = currentState.items + HelpReplyTextSourceItem(
                        text = incoming,
                        clipboardVersion = clipboardVersion,
                    ),
                ),
                accepted = true,
            )
        }
        val current = currentState.items.singleOrNull()
        // A null clipboardVersion matches any stored version here, so re-pasting the same text
        // without a version is rejected.
        if (current?.text == incoming && (clipboardVersion == null || clipboardVersion == current.clipboardVersion)) {
            return HelpReplyTextSourceMutation(currentState, accepted = false)
        }
        return HelpReplyTextSourceMutation(
            nextState = HelpReplyTextSourceState.single(incoming, clipboardVersion),
            accepted = true,
        )
    }
}
