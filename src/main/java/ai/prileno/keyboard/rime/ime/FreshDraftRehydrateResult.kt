/*
 * Outcome of a fresh-draft rehydrate: either the applied composition snapshot or a single failure
 * category.
 */
package ai.prileno.keyboard.rime.ime

sealed interface FreshDraftRehydrateResult {
    data class Applied(val composition: ChineseCompositionSnapshot) : FreshDraftRehydrateResult
    data class Failed(val category: FreshDraftRehydrateFailureCategory) : FreshDraftRehydrateResult
}
