/*
 * Commits one streamed help-reply delta into the host text once its adoption insert has been
 * prepared. The callback takes a snapshot of the generation authority from the current contents of
 * the shared Ref boxes. It then asks the controller whether this request can still complete. If it
 * can, it submits a suffix-guarded commit to the feature host and passes along a
 * HelpReplyDeltaAdmitted callback that carries the same shared state. Each exit that does not hand
 * off to that callback calls frameDone itself.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingDeltaPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.core.HelpReplyDelta
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

/**
 * The Ref fields are shared mutable boxes read at call time, so socket, UI state and streaming
 * state reflect what other callbacks last stored, not what was there at construction.
 */
internal class HelpReplyDeltaCommit(
    private val controller: HelpReplyOverlayController,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val hostContext: FeatureHostContext,
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
    private val frameDone: () -> Unit,
    private val streamingState: HelpReplyStreamingInsertionState,
    private val insertPlan: HelpReplyStreamingDeltaPlan,
    private val requestUiState: Ref.ObjectRef<HelpReplyGenerationUiState>,
    private val requestStreamingState: Ref.ObjectRef<HelpReplyStreamingInsertionState?>,
    private val requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val preparedProductPreview: HelpReplyOverlayController.PreparedHelpReplyProductPreview?,
    private val delta: HelpReplyDelta,
    private val index: Int,
    private val frame: HelpReplyServerFrame,
    private val streamingChunkInFlight: Ref.BooleanRef,
    private val pendingStreamingDelta: Ref.ObjectRef<HelpReplyDelta?>,
    private val listener: Ref.ObjectRef<HelpReplyStreamListener?>,
    private val deferredTerminalFrame: Ref.ObjectRef<HelpReplyServerFrame?>,
) : (HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert) -> Unit {
    override fun invoke(adoptionInsert: HelpReplyOverlayController.PreparedHelpReplyAdoptionInsert) {
        // The snapshot is taken before the acceptance check, so the stale branch retires exactly
        // the authority it observed.
        val authority =
            controller.captureHelpReplyGenerationAuthority(
                requestSequence,
                hostContext,
                requestSocket.element,
                requestUiState.element,
                requestStreamingState.element,
            )
        if (
            !controller.acceptsHelpReplyStreamingCompletion(
                requestSequence,
                hostContext,
                requestSocket.element,
            )
        ) {
            // A request the controller no longer accepts must still resolve its prepared insert.
            // The insert is settled as StaleContext before the generation is retired and the frame
            // is released.
            controller.settleHelpReplySingleRevision(
                adoptionInsert,
                HelpReplyAdoptionInsertResolution.StaleContext,
            )
            controller.retireExactStaleHelpReplyGeneration(authority)
            frameDone()
            return
        }
        // The expected suffix is the host text before generation plus all text committed so far.
        // For example, "Hi " plus "there" gives "Hi there", and the new chunk is committed only
        // against that suffix.
        if (
            !controller.featureHost.submit(
                hostContext,
                HostAction.CommitTextIfSuffixMatches(
                    expectedSuffix = streamingState.hostTextBeforeGeneration + streamingState.committedText,
                    text = insertPlan.textToInsert,
                ),
                HelpReplyDeltaAdmitted(
                    controller = controller,
                    requestSequence = requestSequence,
                    hostContext = hostContext,
                    requestSocket = requestSocket,
                    adoptionInsert = adoptionInsert,
                    authority = authority,
                    frameDone = frameDone,
                    requestAdoptionLifecycle = requestAdoptionLifecycle,
                    preparedProductPreview = preparedProductPreview,
                    insertPlan = insertPlan,
                    requestStreamingState = requestStreamingState,
                    delta = delta,
                    requestUiState = requestUiState,
                    index = index,
                    frame = frame,
                    streamingChunkInFlight = streamingChunkInFlight,
                    pendingStreamingDelta = pendingStreamingDelta,
                    listener = listener,
                    deferredTerminalFrame = deferredTerminalFrame,
                ),
            )
        ) {
            // When submit returns false, the revision is settled as Rejected and the streaming
            // mutation is aborted with a user-facing message before the frame is released.
            controller.settleHelpReplySingleRevision(adoptionInsert, HelpReplyAdoptionInsertResolution.Rejected)
            controller.abortHelpReplyStreamingMutation(
                "流式插入失败，请重新生成",
                requestSequence,
                hostContext,
                requestSocket.element,
            )
            frameDone()
        }
    }
}
