/*
 * Handles delivery of a freeze prepare result for one adoption lifecycle, then calls
 * observationDone on every branch so the observation slot is released.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class HelpReplyFreezeDeliveryHandler(
    private val fence: HelpReplyOverlayController.HelpReplyFreezeFence,
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val controller: HelpReplyOverlayController,
    private val observationDone: () -> Unit,
) : (AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyFreezeFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionGenerationLease>?>) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<HelpReplyOverlayController.HelpReplyFreezeFence, out HelpReplyAdoptionPrepareResult<out HelpReplyAdoptionGenerationLease>?>,
    ) {
        when (val result = delivery.completedResultOrNull()) {
            is HelpReplyAdoptionPrepareResult.Prepared<out HelpReplyAdoptionGenerationLease> -> {
                // A prepared lease is left open only while the delivered fence, the lifecycle
                // sequence, the last applied preview revision and the controller's current
                // lifecycle all still match. If any of them differs, the lifecycle is marked
                // closed and the new lease is closed as PreviewActed.
                if (
                    delivery.originalFence() != fence ||
                    lifecycle.sequence != fence.sequence ||
                    lifecycle.lastAppliedPreview != fence.revision ||
                    !controller.isCurrentHelpReplyAdoptionLifecycle(lifecycle)
                ) {
                    lifecycle.closed = true
                    lifecycle.reporter.closeGeneration(
                        result.lease,
                        HelpReplyAdoptionLifecycleReason.PreviewActed,
                    )
                }
            }
            HelpReplyAdoptionPrepareResult.NotExpected,
            is HelpReplyAdoptionPrepareResult.MetadataUnavailable,
            null,
            -> {
                // No lease was produced, so there is nothing to close; the lifecycle is only
                // flagged as unavailable.
                lifecycle.unavailable = true
            }
        }
        observationDone()
    }
}
