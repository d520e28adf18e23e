/*
 * Pairs updated library view data with a typed value produced alongside it.
 */
package ai.prileno.keyboard.app

data class PhraseLibraryMutationResult<T>(
    val data: PhraseLibraryViewData,
    val value: T,
)
