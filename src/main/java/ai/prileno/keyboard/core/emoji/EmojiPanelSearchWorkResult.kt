/*
 * Outcome a search worker reports back: the matches found, or that search couldn't run.
 */
package ai.prileno.keyboard.core.emoji

sealed interface EmojiPanelSearchWorkResult {
    data class Matches(
        val matches: List<EmojiSearchIndexMatchV2>,
    ) : EmojiPanelSearchWorkResult

    data object Unavailable : EmojiPanelSearchWorkResult
}
