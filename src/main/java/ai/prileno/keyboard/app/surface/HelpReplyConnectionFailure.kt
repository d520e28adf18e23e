/*
 * A failed help-reply connection start first closes the request's adoption lifecycle as failed,
 * then handles the error in one of two ways.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.ApiError

internal class HelpReplyConnectionFailure(
    private val controller: HelpReplyOverlayController,
    private val requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val error: Throwable,
    private val hostContext: FeatureHostContext,
) : () -> Unit {
    override fun invoke() {
        controller.closeExactHelpReplyAdoptionLifecycle(
            requestAdoptionLifecycle,
            HelpReplyAdoptionLifecycleReason.Failed,
        )
        // An upgrade-required error goes to the controller's upgrade handling and no toast is
        // shown. For any other error, the toast uses the error's own message, or a fixed message
        // when that is null.
        if (error is ApiError.UpgradeRequired) {
            controller.handleImeUpgradeRequired(error)
            return
        }
        controller.finishHelpReplyGenerationWithToast(
            hostContext,
            error.message ?: "帮回连接启动失败。",
            error = true,
        )
    }
}
