/*
 * Models the outcome of an expedite request as a sealed set of six data classes. Every variant
 * carries the schedule snapshot, so callers can match exhaustively with `when` and always read the
 * snapshot.
 */
package ai.prileno.keyboard.app.adoption

/**
 * Outcome of a request to expedite an adoption drain schedule.
 */
sealed interface AdoptionDrainExpediteResult {
    data class Armed(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainExpediteResult

    data class AlreadyDue(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainExpediteResult

    data class Contended(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainExpediteResult

    data class ActivatedBehindExisting(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainExpediteResult

    /**
     * This is the only variant that adds a blocked reason alongside the snapshot.
     */
    data class Blocked(
        val snapshot: AdoptionDrainScheduleSnapshot,
        val reason: AdoptionDrainExpediteBlockedReason,
    ) : AdoptionDrainExpediteResult

    data class StaleGeneration(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainExpediteResult
}
