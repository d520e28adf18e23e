/*
 * Applies a generation-bind result to the controller only if the fence still describes the live
 * opening context. That means the same adoption epoch, request sequence, opening mode, selection
 * revision, source token and lineage. A Prepared lease that arrives stale is closed as ContextLost
 * instead of being stored. Other results change the unavailable-metadata reason only while the
 * fence is current.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class OpeningFrameDeliveryHandler(
    private val controller: OpeningOverlayController,
    private val fence: OpeningOverlayController.OpeningAdoptionBindFence,
    private val finish: () -> Unit,
) : (
    AdoptionLaneDelivery<OpeningOverlayController.OpeningAdoptionBindFence, OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease>>,
) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<
            OpeningOverlayController.OpeningAdoptionBindFence,
            OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease>,
        >,
    ) {
        // The delivery only applies if the fence still matches the live opening context.
        val current = controller.openingAdoptionEpoch.isCurrent(fence.epoch) &&
            controller.openingSequence.isCurrent(fence.requestSequence) &&
            controller.isOpeningMode() &&
            controller.openingSelection().let {
                // Both selection revision and source token must match, so a selection that changed
                // after the fence was taken fails here.
                it.revision == fence.selectionRevision && it.sourceToken == fence.sourceToken
            } &&
            controller.openingAdoptionLineage == fence.lineage
        // A delivery that is not Completed gives null here.
        val result = (delivery as? AdoptionLaneDelivery.Completed<*, *>)?.result
        when {
            result is OpeningAdoptionPrepareResult.Prepared<*> -> {
                val lease = result.lease as OpeningAdoptionGenerationLease
                // Closing keeps a lease from staying open after its context is gone; failures
                // while closing are swallowed.
                if (!current) {
                    runCatching {
                        closeLifecycle(
                            fence.reporter,
                            OpeningAdoptionLifecycleBinding(lease, null, lease.lineage),
                            OpeningAdoptionLifecycleCloseReason.ContextLost,
                        )
                    }
                } else {
                    // The lease is stored together with the reporter that produced it, and any
                    // earlier unavailable reason is cleared.
                    controller.openingAdoptionMetadataUnavailable = null
                    controller.openingAdoptionGeneration = lease
                    controller.openingAdoptionReporterBinding = fence.reporter
                }
            }
            result is OpeningAdoptionPrepareResult.MetadataUnavailable -> {
                if (current) controller.openingAdoptionMetadataUnavailable = result.reason
            }
            result == OpeningAdoptionPrepareResult.NotAttributed -> {
                if (current) controller.openingAdoptionMetadataUnavailable = null
            }
            // A delivery without a completed result is recorded as StorageFailure while current;
            // when the fence is stale, nothing changes.
            result == null && current -> {
                controller.openingAdoptionMetadataUnavailable =
                    OpeningAdoptionMetadataUnavailableReason.StorageFailure
            }
        }
        // Called after whichever branch matched, whether or not the fence is current.
        finish()
    }
}
