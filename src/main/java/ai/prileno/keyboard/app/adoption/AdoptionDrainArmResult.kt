/*
 * Possible results of arming a drain schedule; all four cases carry the schedule snapshot, so
 * callers can read the state whichever case they get.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainArmResult {
    data class Armed(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainArmResult

    data class Unchanged(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainArmResult

    data class Contended(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainArmResult

    data class StaleGeneration(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainArmResult
}
