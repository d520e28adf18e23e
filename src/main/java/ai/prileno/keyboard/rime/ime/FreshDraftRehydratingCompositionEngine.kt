/*
 * Composition-engine contract with the same rehydrate signature and result type as the Chinese
 * input engine interface.
 */
package ai.prileno.keyboard.rime.ime

interface FreshDraftRehydratingCompositionEngine {
    fun rehydrateFreshDraft(
        target: RebuildableDraftRecoveryTarget,
    ): FreshDraftRehydrateResult
}
