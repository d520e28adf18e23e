/*
 * Describes a retention run's outcome: not due and stale carry the schedule snapshot, and
 * completed carries the prune result.
 */
package ai.prileno.keyboard.app.adoption

sealed interface AdoptionRetentionRunResult {
    data class NotDue(val snapshot: AdoptionRetentionScheduleSnapshot) : AdoptionRetentionRunResult
    data class Stale(val snapshot: AdoptionRetentionScheduleSnapshot) : AdoptionRetentionRunResult
    data class Completed(val prune: AdoptionRetentionPruneResult) : AdoptionRetentionRunResult
}
