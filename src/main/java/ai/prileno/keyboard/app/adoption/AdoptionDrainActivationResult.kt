/*
 * Gives an activation's outcome as one of five sealed cases, each holding an
 * AdoptionDrainScheduleSnapshot.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainActivationResult {
    /**
     * Each case is a data class, so equality and hashing depend on the snapshot alone.
     */
    data class Armed(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationResult

    data class Unchanged(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationResult

    data class Contended(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationResult

    data class NothingToActivate(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationResult

    data class StaleGeneration(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationResult
}
