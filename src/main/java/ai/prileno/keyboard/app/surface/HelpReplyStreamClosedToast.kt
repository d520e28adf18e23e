/*
 * Callback for a help-reply stream that closed. It closes the request's adoption lifecycle with
 * reason StreamClosed, then ends generation with an error toast telling the user the connection
 * closed and asking them to regenerate.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class HelpReplyStreamClosedToast(
    private val controller: HelpReplyOverlayController,
    private val requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val hostContext: FeatureHostContext
) : () -> Unit {
    override fun invoke() {
        controller.closeExactHelpReplyAdoptionLifecycle(
            requestAdoptionLifecycle,
            HelpReplyAdoptionLifecycleReason.StreamClosed
        )
        controller.finishHelpReplyGenerationWithToast(
            hostContext, "连接已关闭，请重新生成", error = true
        )
    }
}
