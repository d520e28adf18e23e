/*
 * Holds one immutable snapshot of what the phrase overlay shows, including an optional
 * empty-results message.
 */
package ai.prileno.keyboard.app

internal data class PhraseLibraryOverlayState(
    val tagRows: List<PhraseLibraryKeyboardGroupRow>,
    val selectedTagIds: Set<String>,
    val items: List<PhraseLibraryItem>,
    val resultsEmptyText: String?
)
