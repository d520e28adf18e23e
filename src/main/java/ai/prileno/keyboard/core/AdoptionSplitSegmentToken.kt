/*
 * One split segment's parent, operation id and index, compared by reference.
 */
package ai.prileno.keyboard.core

class AdoptionSplitSegmentToken(
    val split: AdoptionSplitSendToken,
    val operationId: String,
    val segmentIndex: Int,
)
