/*
 * Returns true only while this exact binding, compared by reference, is both its lifecycle's final
 * presentation and the controller's active adoption presentation.
 */
package ai.prileno.keyboard.app.surface

private class HelpReplyActivePresentationCheck(
    private val presentation: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding,
    private val controller: HelpReplyOverlayController
) : () -> Boolean {
    override fun invoke(): Boolean {
        return presentation.lifecycle.finalPresentation === presentation &&
            controller.activeHelpReplyAdoptionPresentation === presentation
    }
}
