package ai.prileno.keyboard.app.surface

/**
 * Forwards each prepared outcome, unchanged, to the controller's dispatchOpeningOutcome.
 */
internal class OpeningSplitSendCompletionDispatch(
    private val controller: OpeningOverlayController,
) : (OpeningOverlayController.PreparedOpeningOutcome) -> Unit {
    override fun invoke(outcome: OpeningOverlayController.PreparedOpeningOutcome) {
        controller.dispatchOpeningOutcome(outcome)
    }
}
