/*
 * Handles the outcome of preparing the final presentation. A prepared lease becomes a Final-phase
 * binding, which is either made the controller's active presentation or discarded. Other outcomes
 * mark the lifecycle as not expected or unavailable instead. The result is read from the lane
 * delivery, and the observation callback runs after every branch so the caller learns that this
 * observation has finished.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class PrepareFinalPresentationDelivery(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyOverlayController.HelpReplyPresentationFence,
    private val controller: HelpReplyOverlayController,
    private val observationDone: () -> Unit,
) : (AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyPresentationFence, HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease>>) -> Unit {

    override fun invoke(
        delivery: AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyPresentationFence, HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease>>,
    ) {
        // A null result, meaning no completed result, is treated the same as MetadataUnavailable
        // below.
        val result = delivery.completedResultOrNull()
        when (result) {
            is HelpReplyAdoptionPrepareResult.Prepared -> {
                val binding = HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding(
                    lifecycle,
                    result.lease,
                    HelpReplyAdoptionContentPhase.Final,
                )
                // Stored on the lifecycle before the currency check, so the final binding is
                // recorded even when it is then discarded.
                lifecycle.finalPresentation = binding
                // The final presentation is only shown while its fence, sequence and lifecycle are still current.
                if (
                    delivery.originalFence() == fence &&
                    lifecycle.sequence == fence.sequence &&
                    controller.activeHelpReplyAdoptionLifecycle === lifecycle &&
                    !lifecycle.closed &&
                    !lifecycle.frozen
                ) {
                    // A preview that was committed but not yet impressed or terminal is impressed
                    // first, before the final binding replaces it as the active presentation.
                    val preview = lifecycle.previewPresentation?.takeIf { it.committed && !it.impressed && !it.terminal }
                    if (preview != null) {
                        controller.impressHelpReplyAdoptionPresentation(preview)
                    }
                    controller.activeHelpReplyAdoptionPresentation = binding
                    controller.observeHelpReplyAdoptionPresentationCommitted(
                        binding,
                        ActivePresentationCheck(controller, binding, lifecycle),
                    )
                } else {
                    // A frozen lifecycle is reported as PreviewActed; any other failed check, such
                    // as a changed fence or sequence, an inactive lifecycle or a closed one, is
                    // reported as ContextLost.
                    lifecycle.reporter.discardPresentation(
                        binding.lease,
                        if (lifecycle.frozen) {
                            HelpReplyAdoptionLifecycleReason.PreviewActed
                        } else {
                            HelpReplyAdoptionLifecycleReason.ContextLost
                        },
                    )
                    // Marked terminal once its lease has been discarded.
                    binding.terminal = true
                }
            }

            HelpReplyAdoptionPrepareResult.NotExpected -> lifecycle.notExpected = true
            is HelpReplyAdoptionPrepareResult.MetadataUnavailable,
            null,
            -> lifecycle.unavailable = true
        }
        observationDone()
    }
}
