/*
 * Wraps an identity check as a () -> Boolean that reports whether the controller's active adoption
 * presentation and lifecycle are still the ones captured here.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding

internal class ActivePresentationCheck(
    private val controller: HelpReplyOverlayController,
    private val binding: HelpReplyAdoptionPresentationBinding,
    private val lifecycle: HelpReplyAdoptionLifecycle,
) : () -> Boolean {
    /**
     * Reference equality is used, so a binding or lifecycle that is equal but newly created counts
     * as not current.
     */
    override fun invoke(): Boolean =
        controller.activeHelpReplyAdoptionPresentation === binding &&
            controller.activeHelpReplyAdoptionLifecycle === lifecycle
}
