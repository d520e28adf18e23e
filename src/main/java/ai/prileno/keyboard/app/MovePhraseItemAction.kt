/*
 * Moves the item with the captured id one step in the captured direction within the given store.
 */
package ai.prileno.keyboard.app

class MovePhraseItemAction(private val id: String, private val direction: PhraseLibraryMoveDirection) : (PhraseLibraryStore) -> Unit {
    override fun invoke(store: PhraseLibraryStore) {
        store.moveItem(id, direction)
    }
}
