/*
 * Wraps one freeze of the active help-reply preview as a function that receives the callback to
 * run once observation finishes.
 */
package ai.prileno.keyboard.app.surface

internal class FreezeActiveHelpReplyPreviewObserver(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyOverlayController.HelpReplyFreezeFence,
    private val generation: HelpReplyAdoptionGenerationLease,
    private val revision: HelpReplyAdoptionSingleRevision,
    private val action: HelpReplyAdoptionPreviewAction,
    private val controller: HelpReplyOverlayController,
) : (() -> Unit) -> Unit {
    override fun invoke(observationDone: () -> Unit) {
        // The fence goes both to prepare and to the delivery handler, which is also given
        // observationDone with the lifecycle and controller.
        lifecycle.reporter.prepare(
            fence,
            HelpReplyFreezePrepare(generation, revision, action),
            HelpReplyFreezeDeliveryHandler(fence, lifecycle, controller, observationDone),
        )
    }
}
