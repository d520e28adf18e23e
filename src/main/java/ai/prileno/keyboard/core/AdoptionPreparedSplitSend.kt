/*
 * Holds a split send token, its first segment token and items.
 */
package ai.prileno.keyboard.core

data class AdoptionPreparedSplitSend internal constructor(
    val token: AdoptionSplitSendToken,
    val firstSegmentToken: AdoptionSplitSegmentToken,
    val items: List<AdoptionBatchItem>,
)
