/*
 * Callback that impresses the binding on the controller, but only if the controller still reports
 * that binding as its current presentation; otherwise it does nothing.
 */
package ai.prileno.keyboard.app.surface

internal class PrepareFinalPresentationCommitted(
    private val controller: HelpReplyOverlayController,
    private val binding: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding,
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
) : () -> Unit {

    override fun invoke() {
        if (!controller.isCurrentHelpReplyAdoptionPresentation(binding)) return
        controller.impressHelpReplyAdoptionPresentation(binding)
    }

}
