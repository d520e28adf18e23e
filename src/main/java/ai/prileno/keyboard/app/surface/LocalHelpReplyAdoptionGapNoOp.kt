/*
 * A gap callback that accepts the task type, stage and reason of an unscoped adoption gap and
 * discards them, returning Unit.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionUnscopedGapReason
import ai.prileno.keyboard.app.adoption.AdoptionUnscopedGapStage
import ai.prileno.keyboard.core.AdoptionTaskType

internal object LocalHelpReplyAdoptionGapNoOp : (AdoptionTaskType, AdoptionUnscopedGapStage, AdoptionUnscopedGapReason) -> Unit {
    override fun invoke(
        type: AdoptionTaskType,
        stage: AdoptionUnscopedGapStage,
        reason: AdoptionUnscopedGapReason,
    ) = Unit
}
