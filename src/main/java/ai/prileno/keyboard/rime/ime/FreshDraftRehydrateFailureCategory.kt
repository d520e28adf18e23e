/*
 * Lists the failure categories that a fresh-draft rehydrate attempt reports through
 * FreshDraftRehydrateResult.Failed.
 */
package ai.prileno.keyboard.rime.ime

enum class FreshDraftRehydrateFailureCategory {
    ENGINE_UNAVAILABLE,
    ENGINE_NOT_PRISTINE,
    ENGINE_CONTRACT_VIOLATION,
    NATIVE_REJECTED,
    NATIVE_ERROR_OR_PARTIAL,
    CORE_MISMATCH,
}
