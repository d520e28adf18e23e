/*
 * True only when the controller still accepts this terminal claim and the binding, compared by
 * reference, remains its lifecycle's final presentation. Evaluation stops early if the claim check
 * fails.
 */
package ai.prileno.keyboard.app.surface

private class HelpReplyTerminalCompletionCheck(
    private val controller: HelpReplyOverlayController,
    private val claim: HelpReplyOverlayController.HelpReplyTerminalClaim,
    private val presentation: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding
) : () -> Boolean {
    override fun invoke(): Boolean = controller.acceptsHelpReplyTerminalCompletion(claim) &&
        presentation.lifecycle.finalPresentation === presentation
}
