package ai.prileno.keyboard.app.surface

/**
 * Queued once a help-reply generation is ready: asks the lifecycle's reporter for the generation
 * lease under the ready fence. The delivery handler records the result and calls observationDone.
 */
internal class HelpReplyAdoptionReadyObservation(
    private val lifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val readyFence: HelpReplyOverlayController.HelpReplyReadyFence,
    private val requestId: String,
    private val helpReplyReportId: String,
    private val replyCountMode: String,
    private val generationCause: HelpReplyAdoptionGenerationCause,
    private val previousGeneration: HelpReplyAdoptionGenerationLease?,
    private val generationProof: HelpReplyAdoptionGenerationProof?,
    private val owner: HelpReplyOverlayController,
) : (() -> Unit) -> Unit {
    override fun invoke(observationDone: () -> Unit) {
        lifecycle.reporter.prepare(
            readyFence,
            HelpReplyGenerationReadyPrepare(
                requestId,
                helpReplyReportId,
                replyCountMode,
                generationCause,
                previousGeneration,
                generationProof,
            ),
            HelpReplyGenerationReadyDelivery(lifecycle, readyFence, owner, observationDone),
        )
    }
}
