package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingDeltaPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.HelpReplyDelta
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

/**
 * Handles the host's answer to one streamed delta's conditional write. Only a chunk that matched
 * and was written advances the streaming and UI state and moves on to the frame's next delta; any
 * other answer settles the revision as Rejected and aborts the stream.
 */
internal class HelpReplyDeltaAdmitted(
    private val controller: HelpReplyOverlayController,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val hostContext: FeatureHostContext,
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
    private val adoptionInsert: HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert,
    private val authority: HelpReplyOverlayController.HelpReplyGenerationAuthority,
    private val frameDone: () -> Unit,
    requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val preparedProductPreview: HelpReplyOverlayController.PreparedHelpReplyProductPreview?,
    private val insertPlan: HelpReplyStreamingDeltaPlan,
    private val requestStreamingState: Ref.ObjectRef<HelpReplyStreamingInsertionState?>,
    private val delta: HelpReplyDelta,
    private val requestUiState: Ref.ObjectRef<HelpReplyGenerationUiState>,
    private val index: Int,
    private val frame: HelpReplyServerFrame,
    streamingChunkInFlight: Ref.BooleanRef,
    pendingStreamingDelta: Ref.ObjectRef<HelpReplyDelta?>,
    private val listener: Ref.ObjectRef<HelpReplyStreamListener?>,
    deferredTerminalFrame: Ref.ObjectRef<HelpReplyServerFrame?>,
) : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) {
        // A request that went stale while the host wrote settles as StaleContext and retires only
        // the generation captured before the write.
        if (!controller.acceptsHelpReplyStreamingCompletion(requestSequence, hostContext, requestSocket.element)) {
            controller.settleHelpReplySingleRevision(adoptionInsert, HelpReplyAdoptionInsertResolution.StaleContext)
            controller.retireExactStaleHelpReplyGeneration(authority)
            frameDone()
            return
        }
        val conditional = (result as? CommandResult.Applied)?.payload as? CommandPayload.ConditionalWrite
        if (conditional?.matched != true || !conditional.written) {
            controller.settleHelpReplySingleRevision(adoptionInsert, HelpReplyAdoptionInsertResolution.Rejected)
            controller.abortHelpReplyStreamingMutation(
                if (conditional != null && !conditional.matched) "聊天框变了，请重新生成" else "流式插入失败，请重新生成",
                requestSequence,
                hostContext,
                requestSocket.element,
            )
            frameDone()
            return
        }
        controller.settleHelpReplySingleRevision(adoptionInsert, HelpReplyAdoptionInsertResolution.Applied)
        // The published preview lifecycle rides along in the streaming state, so later previews
        // and the final reconcile against the same product content.
        val productLifecycle = controller.commitHelpReplyProductPreview(preparedProductPreview)
        controller.helpReplyStreamingState = insertPlan.state.copy(
            productContentLifecycle = productLifecycle ?: insertPlan.state.productContentLifecycle,
        )
        requestStreamingState.element = controller.helpReplyStreamingState
        controller.helpReplyUiState = controller.helpReplyUiState.withDelta(delta.candidateId, delta.contentDelta)
        requestUiState.element = controller.helpReplyUiState
        (listener.element as HelpReplyContinuationListener).processDelta(frame as HelpReplyServerFrame.Delta, index + 1)
    }
}
