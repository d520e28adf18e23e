/*
 * Accepts an index record only when its emoji id is in the eligible set.
 */
package ai.prileno.keyboard.core.emoji

internal class PanelEligibilityFilter(
    private val eligibleEmojiIds: Set<String>,
) : (EmojiSearchIndexV2.Record) -> Boolean {
    override fun invoke(record: EmojiSearchIndexV2.Record): Boolean = record.emojiId in eligibleEmojiIds
}
