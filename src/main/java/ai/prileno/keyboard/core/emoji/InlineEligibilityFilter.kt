/*
 * Accepts an emoji id only when it appears in the set given at construction.
 */
package ai.prileno.keyboard.core.emoji

internal class InlineEligibilityFilter(
    private val eligibleEmojiIds: Set<String>,
) : (String) -> Boolean {
    override fun invoke(emojiId: String): Boolean = emojiId in eligibleEmojiIds
}
