/*
 * Pairs per-event append results with two nullable schedule snapshots, one for drain and one for
 * retention.
 */
package ai.prileno.keyboard.app.adoption

internal data class AdoptionOutboxAppendBatchResult(
    val events: List<AdoptionOutboxAppendResult>,
    val schedulePermit: AdoptionDrainScheduleSnapshot?,
    val retentionPermit: AdoptionRetentionScheduleSnapshot?,
)
