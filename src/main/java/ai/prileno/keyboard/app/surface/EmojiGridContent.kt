/*
 * Flattens catalog sections into the emoji grid's rows and records the index of each section
 * header.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiCatalogSection
import ai.prileno.keyboard.core.emoji.EmojiEntry
import java.util.ArrayList
import java.util.LinkedHashMap

data class EmojiGridContent(
    val items: List<EmojiGridItem>,
    val sectionPositions: Map<String, Int>,
) {
    val emojiCount: Int
        get() = items.count { it is EmojiGridItem.Emoji }

    companion object {
        fun make(
            sections: List<EmojiCatalogSection>,
            showEmptyState: Boolean,
        ): EmojiGridContent {
            // Each section contributes one header plus its entries, and the empty state adds one
            // row: two sections of 3 and 5 entries with the empty state give 4 + 6 + 1 = 11.
            val itemCapacity = sections.sumOf { section -> 1 + section.entries.size } + if (showEmptyState) 1 else 0
            val items = ArrayList<EmojiGridItem>(itemCapacity)
            val positions = LinkedHashMap<String, Int>(sections.size)
            if (showEmptyState) {
                items += EmojiGridItem.Empty
            }
            sections.forEach { section ->
                positions[section.id] = items.size
                items += EmojiGridItem.Header(section.id, section.title)
                section.entries.forEach { entry: EmojiEntry -> items += EmojiGridItem.Emoji(entry) }
            }
            return EmojiGridContent(items, positions)
        }
    }
}
