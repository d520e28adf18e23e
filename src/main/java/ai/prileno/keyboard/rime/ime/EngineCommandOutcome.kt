/*
 * Result of an engine command: applied, rejected with a reason, or failed with a category, as the
 * only three cases.
 */
package ai.prileno.keyboard.rime.ime

sealed interface EngineCommandOutcome {
    data object Applied : EngineCommandOutcome

    data class Rejected(
        val reason: EngineCommandRejectionReason,
    ) : EngineCommandOutcome

    data class Failed(
        val category: EngineCommandFailureCategory,
    ) : EngineCommandOutcome
}
