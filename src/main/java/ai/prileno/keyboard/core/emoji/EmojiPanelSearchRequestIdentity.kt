/*
 * Pairs a panel epoch with a query revision to tell search requests apart.
 */
package ai.prileno.keyboard.core.emoji

data class EmojiPanelSearchRequestIdentity(
    val panelEpoch: Long,
    val queryRevision: Long,
)
