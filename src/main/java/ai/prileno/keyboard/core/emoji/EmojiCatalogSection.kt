package ai.prileno.keyboard.core.emoji

/**
 * One titled section of emoji entries.
 */
data class EmojiCatalogSection(
    val id: String,
    val title: String,
    val entries: List<EmojiEntry>,
)
