/*
 * The three row kinds of the emoji grid: a section header, a single emoji entry, or the
 * empty-state row.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiEntry

sealed class EmojiGridItem {
    data class Header(
        val sectionId: String,
        val title: String,
    ) : EmojiGridItem()

    data class Emoji(
        val entry: EmojiEntry,
    ) : EmojiGridItem()

    data object Empty : EmojiGridItem()
}
