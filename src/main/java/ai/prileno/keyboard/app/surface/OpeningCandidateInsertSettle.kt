/*
 * Handles the delivery of a candidate-insert prepare. When the delivery completed with a Prepared
 * result, its lease is settled through settleCandidateInsert with the reporter and terminal, and
 * then finish runs.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery

internal class OpeningCandidateInsertSettle(
    private val controller: OpeningOverlayController,
    private val finish: () -> Unit,
    private val reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    private val terminal: OpeningAdoptionInsertTerminal,
) : (
    AdoptionLaneDelivery<
        OpeningOverlayController.OpeningAdoptionInsertFence,
        OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease>,
    >,
) -> Unit {
    override fun invoke(
        delivery: AdoptionLaneDelivery<
            OpeningOverlayController.OpeningAdoptionInsertFence,
            OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease>,
        >,
    ) {
        // Any other delivery or result shape, such as a non-Completed delivery or
        // MetadataUnavailable, gives null and skips settling; exceptions from casting or settling
        // are caught here.
        runCatching {
            (delivery as? AdoptionLaneDelivery.Completed<*, *>)
                ?.result
                ?.let { it as? OpeningAdoptionPrepareResult.Prepared<*> }
                ?.lease
                ?.let { it as OpeningAdoptionInsertLease }
                ?.also { lease ->
                    runCatching {
                        settleCandidateInsert(
                            reporter,
                            lease,
                            terminal,
                        )
                    }
                }
        }
        // This call sits outside both runCatching blocks, so finish is reached even when casting
        // or settling throws.
        finish()
    }
}
