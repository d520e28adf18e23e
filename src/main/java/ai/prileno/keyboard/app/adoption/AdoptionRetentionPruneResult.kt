/*
 * Holds the rows one retention prune deleted from each store, plus the schedule snapshot and the
 * optional retention and drain permits.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionRetentionPruneResult(
    val outboxDeleted: Long,
    val openingDeleted: Long,
    val liveContentDeleted: Long,
    val operationLedgerDeleted: Long,
    val retentionSnapshot: AdoptionRetentionScheduleSnapshot,
    val retentionPermit: AdoptionRetentionScheduleSnapshot?,
    val drainPermit: AdoptionDrainScheduleSnapshot?,
)
