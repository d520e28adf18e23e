/*
 * Settles a restore-presentation prepare delivered on the adoption lane. It first checks whether
 * the restore fence still matches the controller's state, then either installs the prepared
 * presentation lease in the controller or closes it as context lost. Unavailable, not-attributed
 * and missing results only update the controller's unavailable reason, and only while the fence is
 * current. finish is called after the when for every result.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class RestorePresentationSettlement(
    private val controller: OpeningOverlayController,
    private val fence: OpeningOverlayController.OpeningAdoptionRestoreFence,
    private val finish: () -> Unit,
) : (
    AdoptionLaneDelivery<
        OpeningOverlayController.OpeningAdoptionRestoreFence,
        OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease>,
        >,
) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<
            OpeningOverlayController.OpeningAdoptionRestoreFence,
            OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease>,
            >,
    ) {
        // Current means the epoch is still current, the controller is in opening mode, the source
        // token and candidates match, and the editor document matches unless the fence recorded no
        // identity.
        val current = controller.openingAdoptionEpoch.isCurrent(fence.epoch) &&
            controller.isOpeningMode() &&
            controller.openingSourceToken() == fence.sourceToken &&
            (fence.documentIdentity == null || controller.currentEditorDocumentIdentity() == fence.documentIdentity) &&
            controller.currentOpeningCandidatesMatch(fence.candidates)
        when (val result = (delivery as? AdoptionLaneDelivery.Completed)?.result) {
            is OpeningAdoptionPrepareResult.Prepared -> if (current && fence.documentIdentity != null) {
                // Lease, lineage, snapshot binding, generation id and reporter binding are set
                // together, and any earlier unavailable reason is cleared.
                controller.openingAdoptionPresentation = result.lease
                controller.openingAdoptionLineage = result.lease.lineage
                controller.openingAdoptionSnapshotBinding = fence.snapshotBinding
                controller.openingGenerationId = result.lease.lineage.generationId
                controller.openingAdoptionMetadataUnavailable = null
                controller.openingAdoptionReporterBinding = fence.reporter
            } else {
                // The lease is closed with no generation, and a failure while closing is swallowed
                // so finish still runs.
                runCatching {
                    closeLifecycle(
                        reporter = fence.reporter,
                        binding = OpeningAdoptionLifecycleBinding(
                            generation = null,
                            presentation = result.lease,
                            lineage = result.lease.lineage,
                        ),
                        reason = OpeningAdoptionLifecycleCloseReason.ContextLost,
                    )
                }
            }
            is OpeningAdoptionPrepareResult.MetadataUnavailable -> if (current) {
                controller.openingAdoptionMetadataUnavailable = result.reason
            }
            OpeningAdoptionPrepareResult.NotAttributed -> if (current) {
                controller.openingAdoptionMetadataUnavailable = null
            }
            // A delivery that did not complete is recorded as a storage failure.
            null -> if (current) {
                controller.openingAdoptionMetadataUnavailable = OpeningAdoptionMetadataUnavailableReason.StorageFailure
            }
        }
        finish()
    }
}
