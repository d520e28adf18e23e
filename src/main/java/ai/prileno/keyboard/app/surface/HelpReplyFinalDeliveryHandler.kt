/*
 * Handles delivery of the final-phase adoption prepare result for one lifecycle. A prepared lease
 * is bound to the lifecycle as its final presentation and then discarded through the reporter. The
 * discard reason depends on whether the delivery still matches current input. Any other outcome
 * marks the lifecycle unavailable and closes its generation as failed at most once. Completion is
 * signalled with true whichever branch ran.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class HelpReplyFinalDeliveryHandler(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyOverlayController.HelpReplyPresentationFence,
    private val controller: HelpReplyOverlayController,
    private val generation: HelpReplyAdoptionGenerationLease,
    private val completion: (Boolean) -> Unit,
) : (AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyPresentationFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionPresentationLease>?>) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyPresentationFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionPresentationLease>?>,
    ) {
        val result = delivery.completedResultOrNull()
        when (result) {
            is HelpReplyAdoptionPrepareResult.Prepared<out HelpReplyAdoptionPresentationLease> -> {
                val binding =
                    HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding(
                        lifecycle = lifecycle,
                        lease = result.lease,
                        phase = HelpReplyAdoptionContentPhase.Final,
                    )
                lifecycle.finalPresentation = binding
                // The input counts as current only if the delivered fence equals the captured one,
                // the sequences match, the lifecycle is the controller's active one by identity,
                // and it is frozen. Any mismatch reports ContextLost instead of PreviewActed.
                val currentInput =
                    delivery.originalFence() == fence &&
                        lifecycle.sequence == fence.sequence &&
                        controller.activeHelpReplyAdoptionLifecycle === lifecycle &&
                        lifecycle.frozen
                lifecycle.reporter.discardPresentation(
                    binding.lease,
                    if (currentInput) HelpReplyAdoptionLifecycleReason.PreviewActed else HelpReplyAdoptionLifecycleReason.ContextLost,
                )
            }
            HelpReplyAdoptionPrepareResult.NotExpected,
            is HelpReplyAdoptionPrepareResult.MetadataUnavailable,
            null,
            -> {
                lifecycle.unavailable = true
                // The closed flag keeps the generation from being closed twice when another path
                // has already closed this lifecycle.
                if (!lifecycle.closed) {
                    lifecycle.closed = true
                    lifecycle.reporter.closeGeneration(
                        generation,
                        HelpReplyAdoptionLifecycleReason.Failed,
                    )
                }
            }
        }
        completion(true)
    }
}
