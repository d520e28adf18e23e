/*
 * Given an observationDone callback, asks the lifecycle's reporter to prepare a commit settlement
 * for the binding under the commit fence. ObservedPresentationCommitDelivery then checks on the
 * main thread whether the presentation is still current. remainsCurrent is passed on as an extra
 * check from the caller in that test. The delivery, not this class, calls observationDone.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyPresentationCommitFence

internal class PresentationCommitObservation(
    private val lifecycle: HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyPresentationCommitFence,
    private val binding: HelpReplyAdoptionPresentationBinding,
    private val controller: HelpReplyOverlayController,
    private val remainsCurrent: () -> Boolean,
) : ((() -> Unit)) -> Unit {
    override fun invoke(observationDone: () -> Unit) {
        lifecycle.reporter.prepare(
            fence = fence,
            operation = HelpReplyPresentationCommittedSettlement(binding),
            deliverOnMain =
                ObservedPresentationCommitDelivery(
                    fence = fence,
                    lifecycle = lifecycle,
                    controller = controller,
                    binding = binding,
                    remainsCurrent = remainsCurrent,
                    observationDone = observationDone,
                ),
        )
    }
}
