/*
 * Moves the phrase with the captured id to the captured index in whichever phrase library store is
 * passed in.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityReorderPhraseAction(
    private val id: String,
    private val targetIndex: Int,
) : (PhraseLibraryStore) -> Unit {
    override fun invoke(store: PhraseLibraryStore) {
        store.reorderItem(id, targetIndex)
    }
}
