/*
 * Pairs a split segment token with its batch items; module-internal constructor.
 */
package ai.prileno.keyboard.core

data class AdoptionPreparedSplitSegment internal constructor(
    val token: AdoptionSplitSegmentToken,
    val items: List<AdoptionBatchItem>,
)
