/*
 * Unwraps a ranked panel candidate to the index match it holds.
 */
package ai.prileno.keyboard.core.emoji

internal object PanelMatchExtractor : (PanelRankedMatchV2) -> EmojiSearchIndexMatchV2 {
    override fun invoke(candidate: PanelRankedMatchV2): EmojiSearchIndexMatchV2 = candidate.match
}
