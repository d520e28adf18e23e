package ai.prileno.keyboard.core.emoji

/**
 * V2 match tiers with their stable wire names and ordering ranks.
 */
enum class EmojiSearchMatchTierV2(
    val wireName: String,
    val rank: Int
) {
    /**
     * Higher rank is a stricter match: exact 3, prefix 2, substring 1.
     */
    EXACT("exact", 3),
    PREFIX("prefix", 2),
    SUBSTRING("substring", 1)
}
