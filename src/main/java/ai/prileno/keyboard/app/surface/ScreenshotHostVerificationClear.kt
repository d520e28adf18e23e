/*
 * Host-verification cleanup for screenshot-opening sends: it clears the opening controller's last
 * inserted split-send context.
 */
package ai.prileno.keyboard.app.surface

internal class ScreenshotHostVerificationClear(
    private val coordinator: SplitSendCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.openingController.clearLastInsertedOpeningSplitSendContext()
    }
}
