package ai.prileno.keyboard.core.emoji

/** Pairs a search match with its rank order. */
data class PanelRankedMatchV2(
    val match: EmojiSearchIndexMatchV2,
    val order: Int,
)
