/*
 * Deletes the tag group with the captured id from the given store.
 */
package ai.prileno.keyboard.app

class DeletePhraseGroupAction(private val id: String) : (PhraseLibraryStore) -> Unit {
    override fun invoke(store: PhraseLibraryStore) {
        store.deleteTagGroup(id)
    }
}
