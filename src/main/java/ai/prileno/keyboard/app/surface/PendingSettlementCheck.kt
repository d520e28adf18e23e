/*
 * Predicate that is true only while this exact binding is still the lifecycle's preview and this
 * exact lifecycle is still the controller's active one, compared by reference.
 */
package ai.prileno.keyboard.app.surface

internal class PendingSettlementCheck(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val binding: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding,
    private val controller: HelpReplyOverlayController,
) : () -> Boolean {

    override fun invoke(): Boolean =
        lifecycle.previewPresentation === binding &&
            controller.activeHelpReplyAdoptionLifecycle === lifecycle
}
