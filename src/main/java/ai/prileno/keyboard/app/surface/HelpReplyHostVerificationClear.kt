/*
 * Host-verification cleanup for help-reply sends: it clears the help-reply controller's last
 * inserted split-send context.
 */
package ai.prileno.keyboard.app.surface

internal class HelpReplyHostVerificationClear(
    private val coordinator: SplitSendCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.helpReplyController.clearLastInsertedHelpReplySplitSendContext()
    }
}
