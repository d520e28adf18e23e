/*
 * Engine contract that rebuilds a fresh draft from a recovery target and reports whether it
 * applied or failed.
 */
package ai.prileno.keyboard.rime.ime

interface FreshDraftRehydratingChineseInputEngine {
    fun rehydrateFreshDraft(target: RebuildableDraftRecoveryTarget): FreshDraftRehydrateResult
}
