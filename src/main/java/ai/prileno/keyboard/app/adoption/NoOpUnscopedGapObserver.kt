/*
 * Satisfies the observer type that takes a task type, a gap stage and a gap reason; the singleton
 * keeps no state and returns Unit for any input.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionTaskType

/** Default unscoped-gap observer that ignores every notification. */
internal object NoOpUnscopedGapObserver : (AdoptionTaskType, AdoptionUnscopedGapStage, AdoptionUnscopedGapReason) -> Unit {
    override fun invoke(
        runtimeFailureType: AdoptionTaskType,
        stage: AdoptionUnscopedGapStage,
        reason: AdoptionUnscopedGapReason,
    ) = Unit
}
