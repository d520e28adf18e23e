package ai.prileno.keyboard.app.surface

/**
 * Wraps the snapshot binding, lineage, candidates and proof into one presentation for the fence's
 * reporter. The caller's finish callback is never invoked here; it reaches the reporter only
 * inside RestorePresentationSettlement.
 */
internal class RestoreOpeningAdoptionPresentationAction(
    private val fence: OpeningOverlayController.OpeningAdoptionRestoreFence,
    private val snapshotBinding: OpeningAdoptionSnapshotBinding,
    private val advisoryLineage: OpeningAdoptionLineage,
    private val adoptionCandidates: List<OpeningAdoptionCandidate>,
    private val proof: OpeningAdoptionResumeProof,
    private val controller: OpeningOverlayController,
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        fence.reporter.prepare(
            fence = fence,
            operation =
                RestorePresentationPrepare(
                    snapshotBinding = snapshotBinding,
                    advisoryLineage = advisoryLineage,
                    adoptionCandidates = adoptionCandidates,
                    proof = proof,
                ),
            deliverOnMain = RestorePresentationSettlement(controller, fence, finish),
        )
    }
}
