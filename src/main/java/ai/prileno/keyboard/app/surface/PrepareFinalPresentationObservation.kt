/*
 * Starts preparation of the final presentation for a lifecycle. Without a generation lease, it
 * marks the lifecycle unavailable and signals completion at once. Otherwise it hands the fence, a
 * PrepareFinalCandidatesPreparer and a PrepareFinalPresentationDelivery to the lifecycle's
 * reporter.
 */
package ai.prileno.keyboard.app.surface

internal class PrepareFinalPresentationObservation(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val fence: HelpReplyOverlayController.HelpReplyPresentationFence,
    private val candidates: List<HelpReplyAdoptionCandidate>,
    private val controller: HelpReplyOverlayController,
) : (() -> Unit) -> Unit {

    override fun invoke(observationDone: () -> Unit) {
        val generation = lifecycle.generation
        if (generation == null) {
            lifecycle.unavailable = true
            observationDone()
            return
        }
        // observationDone is not called here; the delivery handler calls it once the prepare
        // result arrives.
        lifecycle.reporter.prepare(
            fence,
            PrepareFinalCandidatesPreparer(generation, candidates),
            PrepareFinalPresentationDelivery(
                lifecycle = lifecycle,
                fence = fence,
                controller = controller,
                observationDone = observationDone,
            ),
        )
    }

}
