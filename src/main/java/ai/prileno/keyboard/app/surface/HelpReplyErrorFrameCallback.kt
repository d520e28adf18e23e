/*
 * Handles a server error frame for a help-reply request. It first closes the request's own
 * adoption lifecycle with the Failed reason, then ends generation with the frame's error code and
 * message.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.HelpReplyServerFrame

internal class HelpReplyErrorFrameCallback(
    private val controller: HelpReplyOverlayController,
    private val requestAdoptionLifecycle: HelpReplyAdoptionLifecycle,
    private val hostContext: FeatureHostContext,
    private val frame: HelpReplyServerFrame,
) : () -> Unit {
    override fun invoke() {
        controller.closeExactHelpReplyAdoptionLifecycle(requestAdoptionLifecycle, HelpReplyAdoptionLifecycleReason.Failed)
        // Precondition: frame must be a HelpReplyServerFrame.Error, because the unchecked cast
        // throws for any other frame type.
        controller.finishHelpReplyGenerationWithError(
            hostContext,
            (frame as HelpReplyServerFrame.Error).code,
            frame.message,
        )
    }
}
