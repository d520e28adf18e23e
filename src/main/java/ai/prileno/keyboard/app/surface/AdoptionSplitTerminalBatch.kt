/*
 * Bundles the closing actions of a split segment (an optional insert and a required return) with a
 * verification result and an optional proof summary. Construction throws IllegalArgumentException
 * when these parts disagree.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.FullSegmentProofSummary
import ai.prileno.keyboard.core.AdoptionActionRole
import ai.prileno.keyboard.core.AdoptionObservedAction
import ai.prileno.keyboard.core.AdoptionVerification

internal data class AdoptionSplitTerminalBatch(
    val insertAction: AdoptionObservedAction?,
    val returnAction: AdoptionObservedAction,
    val verification: AdoptionVerification,
    val fullSegmentProof: FullSegmentProofSummary?,
) {
    init {
        require(returnAction.role == AdoptionActionRole.SplitReturn)
        // Confirmed is rejected, so a batch never carries a confirmed verification.
        require(verification != AdoptionVerification.Confirmed)
        // A Failed verification must come without a full-segment proof; any other allowed
        // verification may carry one or not.
        require(
            verification != AdoptionVerification.Failed ||
                fullSegmentProof == null,
        )
        // A present insert must be a SplitInsert naming the same content, revision, operation,
        // send operation and segment position as the return.
        if (insertAction != null) {
            require(insertAction.role == AdoptionActionRole.SplitInsert)
            require(insertAction.contentInstanceId == returnAction.contentInstanceId)
            require(insertAction.contentRevisionId == returnAction.contentRevisionId)
            require(insertAction.operationId == returnAction.operationId)
            require(insertAction.sendOperationId == returnAction.sendOperationId)
            require(insertAction.segmentIndex == returnAction.segmentIndex)
            require(insertAction.segmentCount == returnAction.segmentCount)
        }
    }
}
