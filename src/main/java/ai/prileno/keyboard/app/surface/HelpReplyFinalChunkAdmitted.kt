/*
 * Handles the host's result of writing the final help-reply chunk. If the controller no longer
 * accepts the terminal claim, any pending adoption insert is settled as StaleContext, that exact
 * generation is retired and completion is committed. Otherwise the write succeeds only when the
 * result is applied with a conditional payload that both matched and was written, and then the
 * final publish is committed. In every other case the insert is settled Rejected and the final is
 * discarded as Failed, with a message asking the user to regenerate.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyStreamingFinalPlan
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import kotlin.jvm.internal.Ref

internal class HelpReplyFinalChunkAdmitted(
    private val controller: HelpReplyOverlayController,
    private val claim: HelpReplyOverlayController.HelpReplyTerminalClaim,
    private val adoptionInsert: HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert?,
    private val completed: Ref.BooleanRef,
    private val completion: () -> Unit,
    private val preparedProductFinal: HelpReplyOverlayController.PreparedHelpReplyProductFinal?,
    private val trackedPresentation: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding?,
    private val candidate: StripContent.HelpReply,
    private val finalPlan: HelpReplyStreamingFinalPlan
) : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) {
        // This check runs before the result is examined, so a stale claim is never published even
        // if the write itself succeeded.
        if (!controller.acceptsHelpReplyTerminalCompletion(claim)) {
            adoptionInsert?.let {
                controller.settleHelpReplySingleRevision(
                    it,
                    HelpReplyAdoptionInsertResolution.StaleContext
                )
            }
            controller.retireExactStaleHelpReplyGeneration(
                claim.authority,
                claim.terminalSequence
            )
            HelpReplyOverlayController.commitHelpReplyFinalDone(completed, completion)
            return
        }

        val applied = result is CommandResult.Applied
        val conditional =
            if (applied) {
                (result as CommandResult.Applied).payload
                    as? CommandPayload.ConditionalWrite
            } else {
                null
            }
        // An applied result whose payload is not a conditional write, or a conditional write that
        // matched but reports written as false, still takes the discard branch.
        if (applied && conditional?.matched == true && conditional.written) {
            HelpReplyOverlayController.commitHelpReplyFinalPublishApplied(
                controller, claim, preparedProductFinal, trackedPresentation,
                candidate, finalPlan,
                completed, completion,
                adoptionInsert
            )
        } else {
            adoptionInsert?.let {
                controller.settleHelpReplySingleRevision(
                    it,
                    HelpReplyAdoptionInsertResolution.Rejected
                )
            }
            HelpReplyOverlayController.commitHelpReplyFinalDiscard(
                presentation = trackedPresentation,
                controller = controller,
                claim = claim,
                completed = completed,
                completion = completion,
                reason = HelpReplyAdoptionLifecycleReason.Failed,
                message = if (conditional != null && !conditional.matched) {
                    "聊天框变了，请重新生成"
                } else {
                    "流式插入失败，请重新生成"
                }
            )
        }
    }
}
