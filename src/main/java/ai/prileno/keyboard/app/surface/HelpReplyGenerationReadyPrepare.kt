/*
 * Captures the arguments for a generation-ready request. When it is given a reporter, it calls the
 * reporter's generationReady with them in the same order and returns that prepare result.
 * Construction does no work of its own.
 */
package ai.prileno.keyboard.app.surface

internal class HelpReplyGenerationReadyPrepare(
    private val requestId: String,
    private val recordId: String,
    private val replyCountMode: String,
    private val generationCause: HelpReplyAdoptionGenerationCause,
    private val previousGeneration: HelpReplyAdoptionGenerationLease?,
    private val generationProof: HelpReplyAdoptionGenerationProof?
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> {
    override fun invoke(reporter: HelpReplyAdoptionReporter) =
        reporter.generationReady(
            requestId,
            recordId,
            replyCountMode,
            generationCause,
            previousGeneration,
            generationProof
        )
}
