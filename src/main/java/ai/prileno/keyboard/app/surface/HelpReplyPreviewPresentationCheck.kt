/*
 * Predicate that holds only while the given binding is, by reference identity, both the
 * lifecycle's preview presentation and the controller's active adoption presentation. An equal but
 * distinct binding object makes it false.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding

private class HelpReplyPreviewPresentationCheck(
    private val requestAdoptionLifecycle: HelpReplyAdoptionLifecycle,
    private val presentation: HelpReplyAdoptionPresentationBinding,
    private val controller: HelpReplyOverlayController,
) : () -> Boolean {
    override fun invoke(): Boolean =
        requestAdoptionLifecycle.previewPresentation === presentation &&
            controller.activeHelpReplyAdoptionPresentation === presentation
}
