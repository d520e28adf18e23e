/*
 * Ordered list of pasted text items; combinedText joins their texts with newlines, e.g. items "a"
 * and "b" give "a\nb".
 */
package ai.prileno.keyboard.app.surface

data class HelpReplyTextSourceState(
    val items: List<HelpReplyTextSourceItem> = emptyList(),
) {
    val combinedText: String get() = items.joinToString("\n") { it.text }
    val isEmpty: Boolean get() = items.isEmpty()

    companion object {
        // Trims plain text and wraps it as one unversioned item; null or blank input yields an
        // empty state.
        fun fromLegacyText(text: String?): HelpReplyTextSourceState {
            val trimmed = text?.trim().orEmpty()
            if (trimmed.isBlank()) return HelpReplyTextSourceState()
            return HelpReplyTextSourceState(listOf(HelpReplyTextSourceItem(text = trimmed, clipboardVersion = null)))
        }

        fun single(text: String, clipboardVersion: String?): HelpReplyTextSourceState =
            HelpReplyTextSourceState(listOf(HelpReplyTextSourceItem(text = text, clipboardVersion = clipboardVersion)))
    }
}
