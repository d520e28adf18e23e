/*
 * Adapts the controller's final-chunk submit step into a callback that waits for a prepared
 * adoption insert. All request state is captured at construction and forwarded unchanged, with the
 * insert appended last. No check is made here. The completed flag is a mutable BooleanRef, so any
 * write to it by the submit step is visible to whoever built this relay.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyStreamingFinalPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.hosttext.StripContent
import kotlin.jvm.internal.Ref

internal class HelpReplyFinalChunkRelay(
    private val finalPlan: HelpReplyStreamingFinalPlan,
    private val controller: HelpReplyOverlayController,
    private val claim: HelpReplyOverlayController.HelpReplyTerminalClaim,
    private val streamingState: HelpReplyStreamingInsertionState,
    private val preparedProductFinal: HelpReplyOverlayController.PreparedHelpReplyProductFinal?,
    private val trackedPresentation: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding?,
    private val candidate: StripContent.HelpReply,
    private val completed: Ref.BooleanRef,
    private val completion: () -> Unit
) : (HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert) -> Unit {
    override fun invoke(insert: HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert) {
        HelpReplyOverlayController.commitHelpReplyFinalSubmitFinalChunk(finalPlan, controller, claim, 
            streamingState, preparedProductFinal, trackedPresentation, candidate, completed, completion, 
            insert
        )
    }
}
