/*
 * Snapshot of outbox health: queue counts, failed-row tallies, stored bytes, capacity state, next
 * due bucket and whether a drain lease is active.
 */
package ai.prileno.keyboard.app.adoption

internal data class AdoptionOutboxHealthSnapshot(
    val pendingCount: Int,
    val retryCount: Int,
    val deliveryScopeCount: Int,
    val deadLetterCount: Long,
    val corruptCount: Long,
    val expiredCount: Long,
    val legacyUnscopedCount: Long,
    val unscopedGapCount: Long,
    val logicalBytes: Long,
    val capacityState: AdoptionOutboxCapacityState,
    val dueBucket: AdoptionDueBucket,
    val storageGenerationResetCount: Long,
    val drainLeaseActive: Boolean,
)
