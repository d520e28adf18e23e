/*
 * Adapts the reporter's restorePresentation call to the prepare-function shape, forwarding the
 * snapshot binding, advisory lineage, adoption candidates and resume proof by name. The advisory
 * lineage may be null and is passed on as is.
 */
package ai.prileno.keyboard.app.surface

internal class RestorePresentationPrepare(
    private val snapshotBinding: OpeningAdoptionSnapshotBinding,
    private val advisoryLineage: OpeningAdoptionLineage?,
    private val adoptionCandidates: List<OpeningAdoptionCandidate>,
    private val proof: OpeningAdoptionResumeProof,
) : (OpeningAdoptionReporter) -> OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease> {
    override fun invoke(reporter: OpeningAdoptionReporter): OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease> =
        reporter.restorePresentation(
            snapshotBinding = snapshotBinding,
            advisoryLineage = advisoryLineage,
            candidates = adoptionCandidates,
            proof = proof,
        )
}
