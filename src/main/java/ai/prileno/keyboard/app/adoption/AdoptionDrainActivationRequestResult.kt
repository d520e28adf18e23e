/*
 * Reports an activation request's end as one of five cases, each holding an
 * AdoptionDrainScheduleSnapshot.
 */
package ai.prileno.keyboard.app.adoption

/**
 * Sealed: a when expression over it needs no else branch, and adding a case breaks unhandled ones
 * at compile time.
 */
sealed interface AdoptionDrainActivationRequestResult {
    data class Scheduled(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationRequestResult

    data class ActivatedBehindExisting(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationRequestResult

    data class NothingToActivate(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationRequestResult

    data class ContentionLimitReached(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationRequestResult

    data class StaleGeneration(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainActivationRequestResult
}
