/*
 * Deferred completion for screenshot-opening sends, built when a run is prepared for a host
 * restart; invoking it dispatches the prepared completion through the opening controller.
 */
package ai.prileno.keyboard.app.surface

internal class ScreenshotTransferCompletionPublication(
    private val coordinator: SplitSendCoordinator,
    private val prepared: OpeningOverlayController.PreparedOpeningSplitSendCompletion,
) : () -> Unit {
    override fun invoke() {
        coordinator.openingController.dispatchOpeningSplitSendCompletion(prepared)
    }
}
