package ai.prileno.keyboard.core.emoji

/**
 * A manifest together with the IDs of its visible entries, for search queries.
 */
data class EmojiCatalogSearchContext(
    val manifest: EmojiManifest,
    val visibleEmojiIds: Set<String>,
)
