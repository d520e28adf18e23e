package ai.prileno.keyboard.app.surface

/**
 * Forwards each prepared outcome, unchanged, to the receiver's dispatchOpeningOutcome.
 */
internal class OpeningSplitSendCompletionDispatch(
    private val receiver: OpeningOverlayController,
) : (OpeningOverlayController.PreparedOpeningOutcome) -> Unit {
    override fun invoke(outcome: OpeningOverlayController.PreparedOpeningOutcome) {
        receiver.dispatchOpeningOutcome(outcome)
    }
}
