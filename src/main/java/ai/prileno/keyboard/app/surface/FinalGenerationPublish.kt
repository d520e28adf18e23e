/*
 * Starts the final-generation round on the fence's reporter: FinalGenerationPrepare runs against
 * that reporter, and its result goes to a FinalDeliverySettlement built from the same fence and
 * values.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.ScreenshotOpeningCandidate

// Prepares the final generation on the fence's reporter and settles the delivered result.
internal class FinalGenerationPublish(
    private val fence: OpeningOverlayController.OpeningAdoptionFinalFence,
    private val lease: OpeningAdoptionGenerationLease,
    private val proof: OpeningAdoptionResumeProof,
    private val controller: OpeningOverlayController,
    private val candidates: List<ScreenshotOpeningCandidate>,
    private val lineage: OpeningAdoptionLineage,
    private val sourceToken: String,
) : (() -> Unit) -> Unit {
    /**
     * The finish callback is handed to the settlement, which calls it or passes it on for every
     * result.
     */
    override fun invoke(finish: () -> Unit) {
        fence.reporter.prepare(
            fence,
            FinalGenerationPrepare(lease, fence, proof),
            FinalDeliverySettlement(controller, fence, finish, candidates, lineage, sourceToken, lease),
        )
    }
}
