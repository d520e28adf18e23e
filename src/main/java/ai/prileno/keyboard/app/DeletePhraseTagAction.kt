/*
 * Deletes the tag with the captured id from the given store.
 */
package ai.prileno.keyboard.app

class DeletePhraseTagAction(private val id: String) : (PhraseLibraryStore) -> Unit {
    override fun invoke(store: PhraseLibraryStore) {
        store.deleteTag(id)
    }
}
