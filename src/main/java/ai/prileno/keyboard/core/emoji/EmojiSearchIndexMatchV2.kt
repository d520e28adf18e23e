package ai.prileno.keyboard.core.emoji

/**
 * One search hit: the emoji, its match tier and the field that matched.
 */
data class EmojiSearchIndexMatchV2(
    val emojiId: String,
    val tier: EmojiSearchMatchTierV2,
    val field: EmojiSearchMatchFieldV2,
    // Non-null marks an inline-trigger result.
    val triggerId: String? = null,
)
