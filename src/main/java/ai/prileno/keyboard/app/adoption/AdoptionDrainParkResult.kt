/*
 * Outcome of parking after a run, with three variants: scheduled again, parked or stale, each
 * carrying the schedule snapshot.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainParkResult {
    data class Scheduled(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainParkResult

    data class Parked(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainParkResult

    data class Stale(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainParkResult
}
