/*
 * Three outcomes of one batch; none carries data, so callers tell them apart by case alone.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainBatchOutcome {
    data object Completed : AdoptionDrainBatchOutcome

    data object ExpectedParked : AdoptionDrainBatchOutcome

    data object RetryableFailure : AdoptionDrainBatchOutcome
}
