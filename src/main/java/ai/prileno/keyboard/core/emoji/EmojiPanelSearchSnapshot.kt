/*
 * Immutable state of the search panel, published on each change; isLoading is derived from phase.
 */
package ai.prileno.keyboard.core.emoji

data class EmojiPanelSearchSnapshot(
    val phase: EmojiPanelSearchPhase,
    val isActive: Boolean,
    val query: String,
    val isFocused: Boolean,
    val panelEpoch: Long,
    val queryRevision: Long,
    val matches: List<EmojiSearchIndexMatchV2>,
) {
    val isLoading: Boolean
        get() = phase == EmojiPanelSearchPhase.LOADING
}
