/*
 * Carries one tag-panel row: a group id, its title and its tags.
 */
package ai.prileno.keyboard.app

data class PhraseLibraryKeyboardGroupRow(
    val id: String,
    val title: String,
    val tags: List<PhraseLibraryTag>,
)
