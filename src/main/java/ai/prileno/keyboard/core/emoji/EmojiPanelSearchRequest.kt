package ai.prileno.keyboard.core.emoji

/** Lookup input paired with its request identity. */
data class EmojiPanelSearchRequest(
    val identity: EmojiPanelSearchRequestIdentity,
    val query: String,
    val limit: Int,
)
