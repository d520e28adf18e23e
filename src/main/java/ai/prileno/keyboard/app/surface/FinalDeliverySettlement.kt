/*
 * Handles the result delivered on the adoption lane for a final-generation prepare. It first
 * checks that the controller still accepts the fence; if not, any prepared lease is closed and the
 * work ends. Otherwise a prepared lease goes to the controller together with the candidates,
 * lineage, source token and generation lease, and missing or unavailable results close the
 * adoption lifecycle. Each branch either calls finish or passes it to the controller.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery
import ai.prileno.keyboard.core.ScreenshotOpeningCandidate

internal class FinalDeliverySettlement(
    private val controller: OpeningOverlayController,
    private val fence: OpeningOverlayController.OpeningAdoptionFinalFence,
    private val finish: () -> Unit,
    private val candidates: List<ScreenshotOpeningCandidate>,
    private val lineage: OpeningAdoptionLineage,
    private val sourceToken: String,
    private val lease: OpeningAdoptionGenerationLease,
) : (
    AdoptionLaneDelivery<
        OpeningOverlayController.OpeningAdoptionFinalFence,
        OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease>,
        >,
) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<
            OpeningOverlayController.OpeningAdoptionFinalFence,
            OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease>,
            >,
    ) {
        // An exception anywhere in the settlement is caught here and still ends in finish.
        runCatching {
            // Any delivery other than Completed gives a null result, which the when below handles
            // like unavailable metadata.
            val finalResult = (delivery as? AdoptionLaneDelivery.Completed)?.result
            val finalLease = (finalResult as? OpeningAdoptionPrepareResult.Prepared)?.lease
            // For a stale fence, a prepared binding is closed best effort with the fence's
            // reporter, generation and lineage before finishing.
            if (!controller.acceptsOpeningAdoptionFinalFence(fence)) {
                finalLease?.let {
                    controller.closeOpeningAdoptionBindingBestEffort(
                        fence.reporter,
                        fence.generation,
                        it.presentation,
                        fence.lineage,
                    )
                }
                finish()
                return
            }
            when (finalResult) {
                is OpeningAdoptionPrepareResult.Prepared -> controller.settlePublishedOpeningCandidates(
                    candidates,
                    lineage,
                    sourceToken,
                    lease,
                    finalResult.lease,
                    fence,
                    finish,
                )
                // A result that is not attributed needs no cleanup.
                OpeningAdoptionPrepareResult.NotAttributed -> finish()
                is OpeningAdoptionPrepareResult.MetadataUnavailable, null -> {
                    controller.closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.GenerationFailed)
                    finish()
                }
            }
        }.onFailure { finish() }
    }
}
