/*
 * Completion callback for a help-reply step. When the controller did not accept the result, it
 * captures a generation authority from the request token, the host context and the request's
 * current socket, UI state and streaming state, and retires that stale generation. frameDone runs
 * afterwards whether or not the result was accepted.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.typing.FeatureHostContext
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

internal class HelpReplyStaleRetireCallback(
    private val controller: HelpReplyOverlayController,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val hostContext: FeatureHostContext,
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
    private val requestUiState: Ref.ObjectRef<HelpReplyGenerationUiState>,
    private val requestStreamingState: Ref.ObjectRef<HelpReplyStreamingInsertionState?>,
    private val frameDone: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        if (!accepted) {
            // The Ref holders are read when this runs, so the authority captures whatever values
            // were stored into them after construction.
            controller.retireExactStaleHelpReplyGeneration(
                controller.captureHelpReplyGenerationAuthority(
                    requestSequence,
                    hostContext,
                    requestSocket.element,
                    requestUiState.element,
                    requestStreamingState.element,
                ),
            )
        }
        frameDone()
    }
}
