/*
 * A generation that requires login first closes the request's adoption lifecycle as failed, then
 * finishes help-reply generation with a fixed error toast, the same order as the
 * connection-failure path.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class HelpReplyLoginRequiredToast(
    private val controller: HelpReplyOverlayController,
    private val requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val hostContext: FeatureHostContext,
) : () -> Unit {
    override fun invoke() {
        controller.closeExactHelpReplyAdoptionLifecycle(
            requestAdoptionLifecycle,
            HelpReplyAdoptionLifecycleReason.Failed,
        )
        controller.finishHelpReplyGenerationWithToast(hostContext, "请先在 App 登录。", error = true)
    }
}
