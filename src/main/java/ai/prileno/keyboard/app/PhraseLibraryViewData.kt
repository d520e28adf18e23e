/*
 * Bundles phrase items, tags and tag groups into one value, with every list empty by default.
 */
package ai.prileno.keyboard.app

data class PhraseLibraryViewData(
    val items: List<PhraseLibraryItem> = emptyList(),
    val tags: List<PhraseLibraryTag> = emptyList(),
    val tagGroups: List<PhraseLibraryTagGroup> = emptyList(),
)
