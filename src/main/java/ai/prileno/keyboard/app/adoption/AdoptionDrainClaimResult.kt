/*
 * Possible results of claiming a drain; every case carries the schedule snapshot, and only Claimed
 * also returns a lease alongside it.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainClaimResult {
    data class Claimed(
        val snapshot: AdoptionDrainScheduleSnapshot,
        val lease: AdoptionDrainLease,
    ) : AdoptionDrainClaimResult

    data class NotDue(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainClaimResult

    data class Stale(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainClaimResult

    data class Busy(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainClaimResult

    data class Idle(
        val snapshot: AdoptionDrainScheduleSnapshot,
    ) : AdoptionDrainClaimResult
}
