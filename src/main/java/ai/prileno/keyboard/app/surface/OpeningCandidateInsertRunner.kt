/*
 * Starts a candidate-insert prepare when invoked with a finish callback. The dispatcher prepares
 * under the insert fence through an OpeningCandidateInsertPrepare, and the delivery goes to an
 * OpeningCandidateInsertSettle. Finish is not called here; it is handed to the settle step, which
 * calls it once the delivery arrives.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot

internal class OpeningCandidateInsertRunner(
    private val reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    private val fence: OpeningOverlayController.OpeningAdoptionInsertFence,
    private val presentation: OpeningAdoptionPresentationLease,
    private val lineage: OpeningAdoptionLineage,
    private val candidate: OpeningAdoptionCandidate,
    private val insertedText: String,
    private val replacedPrevious: Boolean,
    private val productContent: ProductContentSnapshot,
    private val controller: OpeningOverlayController,
    private val terminal: OpeningAdoptionInsertTerminal,
) : (() -> Unit) -> Unit {
    override fun invoke(finish: () -> Unit) {
        // The same reporter goes to both prepare and settle, so the lease is settled through the
        // dispatcher that produced it.
        reporter.prepare(
            fence,
            OpeningCandidateInsertPrepare(
                presentation,
                lineage,
                candidate,
                insertedText,
                replacedPrevious,
                productContent,
            ),
            OpeningCandidateInsertSettle(controller, finish, reporter, terminal),
        )
    }
}
