/*
 * Failure callback for a help-reply request. It first closes the request's adoption lifecycle with
 * reason Failed. It then either hands an upgrade-required API error to the controller or ends
 * generation with an error toast.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.ApiError

internal class HelpReplyFailureToast(
    private val controller: HelpReplyOverlayController,
    private val requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val error: Throwable,
    private val hostContext: FeatureHostContext
) : () -> Unit {
    override fun invoke() {
        controller.closeExactHelpReplyAdoptionLifecycle(
            requestAdoptionLifecycle,
            HelpReplyAdoptionLifecycleReason.Failed
        )
        // An upgrade-required error returns here, so no failure toast is shown for it.
        if (error is ApiError.UpgradeRequired) {
            controller.handleImeUpgradeRequired(error)
            return
        }
        // Falls back to a fixed failure message when the error carries none.
        controller.finishHelpReplyGenerationWithToast(
            hostContext, error.message ?: "帮回生成失败。", error = true
        )
    }
}
