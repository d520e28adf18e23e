/*
 * Predicate for whether a streamed help reply may still complete. The controller must accept
 * streaming completion for this request token, the host context and the socket currently held in
 * the Ref. The lifecycle's preview presentation must also still be this exact binding.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding
import ai.prileno.keyboard.app.typing.FeatureHostContext
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

private class HelpReplyStreamingCompletionCheck(
    private val controller: HelpReplyOverlayController,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val hostContext: FeatureHostContext,
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
    private val requestAdoptionLifecycle: HelpReplyAdoptionLifecycle,
    private val presentation: HelpReplyAdoptionPresentationBinding,
) : () -> Boolean {
    /**
     * The identity check runs only when the controller accepts, because && short-circuits.
     */
    override fun invoke(): Boolean =
        controller.acceptsHelpReplyStreamingCompletion(
            requestSequence,
            hostContext,
            requestSocket.element,
        ) && requestAdoptionLifecycle.previewPresentation === presentation
}
