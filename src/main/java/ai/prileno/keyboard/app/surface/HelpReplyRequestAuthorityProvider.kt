/*
 * Supplies the generation authority on demand. It is built from the request token and host context
 * plus whatever socket, UI state and streaming state the shared boxes hold at call time.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.typing.FeatureHostContext
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

internal class HelpReplyRequestAuthorityProvider(
    private val controller: HelpReplyOverlayController,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val hostContext: FeatureHostContext,
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
    private val requestUiState: Ref.ObjectRef<HelpReplyGenerationUiState>,
    private val requestStreamingState: Ref.ObjectRef<HelpReplyStreamingInsertionState?>,
) : () -> HelpReplyOverlayController.HelpReplyGenerationAuthority {
    override fun invoke(): HelpReplyOverlayController.HelpReplyGenerationAuthority {
        // The boxes are read inside invoke rather than at construction, so each snapshot reflects
        // a later socket assignment or state change.
        return controller.captureHelpReplyGenerationAuthority(
            requestSequence,
            hostContext,
            requestSocket.element,
            requestUiState.element,
            requestStreamingState.element,
        )
    }
}
