/*
 * Handles, on the main thread, the result of a presentation-commit request. It first decides
 * whether the binding is still the live, open presentation of its lifecycle. On a Recorded
 * settlement it either impresses the presentation or, when it is no longer active, aborts or
 * discards the lease and marks the binding terminal. A settlement that is not Recorded flags an
 * active lifecycle as unavailable. observationDone runs on every path.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyPresentationCommitFence

internal class ObservedPresentationCommitDelivery(
    private val fence: HelpReplyPresentationCommitFence,
    private val lifecycle: HelpReplyAdoptionLifecycle,
    private val controller: HelpReplyOverlayController,
    private val binding: HelpReplyAdoptionPresentationBinding,
    private val remainsCurrent: () -> Boolean,
    private val observationDone: () -> Unit,
) : (AdoptionLaneDelivery<HelpReplyPresentationCommitFence, HelpReplyAdoptionSettlement>) -> Unit {
    override fun invoke(delivery: AdoptionLaneDelivery<HelpReplyPresentationCommitFence, HelpReplyAdoptionSettlement>) {
        // Null when the delivery did not complete with a result; null then takes the path for a
        // settlement that is not Recorded.
        val settlement = delivery.completedResultOrNull()
        // The delivery still belongs to the live, open presentation of this lifecycle.
        val active =
            delivery.originalFence() == fence &&
                lifecycle.sequence == fence.sequence &&
                controller.activeHelpReplyAdoptionLifecycle === lifecycle &&
                (
                    lifecycle.previewPresentation === binding ||
                        lifecycle.finalPresentation === binding
                    ) &&
                !lifecycle.closed &&
                !lifecycle.frozen &&
                !binding.terminal &&
                remainsCurrent()
        if (settlement == HelpReplyAdoptionSettlement.Recorded) {
            // committed is set for any Recorded settlement, whether or not the presentation is
            // still active.
            binding.committed = true
            if (!active) {
                val reason =
                    if (lifecycle.frozen) {
                        HelpReplyAdoptionLifecycleReason.PreviewActed
                    } else {
                        HelpReplyAdoptionLifecycleReason.ContextLost
                    }
                // Only a preview binding on a frozen lifecycle is aborted; a final binding on a
                // frozen lifecycle, for example, is discarded with PreviewActed.
                if (binding.phase == HelpReplyAdoptionContentPhase.Preview &&
                    reason == HelpReplyAdoptionLifecycleReason.PreviewActed
                ) {
                    lifecycle.reporter.abortPresentation(binding.lease, reason)
                } else {
                    lifecycle.reporter.discardPresentation(binding.lease, reason)
                }
                // Setting terminal makes later checks, such as the candidate-insert stale test,
                // treat this binding as finished.
                binding.terminal = true
            } else {
                controller.impressHelpReplyAdoptionPresentation(binding)
            }
        } else if (active) {
            lifecycle.unavailable = true
        }
        observationDone()
    }
}
