/*
 * Deletes the phrase item with the captured id from the given store.
 */
package ai.prileno.keyboard.app

class DeletePhraseItemAction(private val id: String) : (PhraseLibraryStore) -> Unit {
    override fun invoke(store: PhraseLibraryStore) {
        store.deleteItem(id)
    }
}
