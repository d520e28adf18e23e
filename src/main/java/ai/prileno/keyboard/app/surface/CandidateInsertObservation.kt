/*
 * Starts the reporter-side preparation of one candidate insert. When it is called with an
 * observationDone callback, it asks the binding's lifecycle reporter to prepare under the insert
 * fence. CandidateInsertPreparer does the work, and CandidateInsertDeliveryHandler handles the
 * delivery on the main thread. The captured values pass through unchanged. observationDone goes on
 * to the handler, which calls it once it has handled the delivery.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyCandidateInsertFence
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.PreparedHelpReplyCandidateInsert

internal class CandidateInsertObservation(
    private val binding: HelpReplyAdoptionPresentationBinding,
    private val fence: HelpReplyCandidateInsertFence,
    private val presentation: HelpReplyAdoptionPresentationLease,
    private val candidate: HelpReplyAdoptionCandidate,
    private val insertedText: String,
    private val productContent: ProductContentSnapshot?,
    private val observation: PreparedHelpReplyCandidateInsert.Untracked,
    private val controller: HelpReplyOverlayController,
) : ((() -> Unit)) -> Unit {
    /**
     * Returns right after the request is submitted; observationDone is not called here.
     */
    override fun invoke(observationDone: () -> Unit) {
        binding.lifecycle.reporter.prepare(
            fence = fence,
            operation =
                CandidateInsertPreparer(
                    presentation = presentation,
                    candidate = candidate,
                    insertedText = insertedText,
                    productContent = productContent,
                ),
            deliverOnMain =
                CandidateInsertDeliveryHandler(
                    observation = observation,
                    fence = fence,
                    binding = binding,
                    controller = controller,
                    observationDone = observationDone,
                ),
        )
    }
}
