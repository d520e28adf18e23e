/*
 * Defers handling of an upgrade-required API error: invoking it passes the captured error to the
 * controller's upgrade handler.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.ApiError

internal class GuardedHelpReplyUpgradeAction(
    private val controller: HelpReplyOverlayController,
    private val error: ApiError.UpgradeRequired,
) : () -> Unit {
    override fun invoke() {
        controller.handleImeUpgradeRequired(error)
    }
}
