/*
 * Outcome of deferring a lease for lack of network: Deferred adds an observation count and next
 * due time, while Stale carries only the snapshot.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionDrainOfflineResult {
    data class Deferred(
        val snapshot: AdoptionDrainScheduleSnapshot,
        val observationCount: Int,
        val nextDueAtMs: Long,
    ) : AdoptionDrainOfflineResult

    data class Stale(val snapshot: AdoptionDrainScheduleSnapshot) : AdoptionDrainOfflineResult
}
