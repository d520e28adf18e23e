/*
 * Adapts the reporter's finalReceived call to the prepare-function shape, passing the generation
 * lease, the fence's candidates and the resume proof.
 */
package ai.prileno.keyboard.app.surface

internal class FinalGenerationPrepare(
    private val lease: OpeningAdoptionGenerationLease,
    private val fence: OpeningOverlayController.OpeningAdoptionFinalFence,
    private val proof: OpeningAdoptionResumeProof,
) : (OpeningAdoptionReporter) -> OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease> {
    override fun invoke(reporter: OpeningAdoptionReporter): OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease> =
        reporter.finalReceived(lease, fence.candidates, proof)
}
