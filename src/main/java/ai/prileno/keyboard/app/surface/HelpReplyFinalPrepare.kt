/*
 * Wraps the final-received step as a reporter callback, reporting the stored generation lease with
 * its final candidates and returning the prepare result.
 */
package ai.prileno.keyboard.app.surface

internal class HelpReplyFinalPrepare(
    private val generation: HelpReplyAdoptionGenerationLease,
    private val candidates: List<HelpReplyAdoptionCandidate>,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> {
    override fun invoke(
        prepare: HelpReplyAdoptionReporter,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> =
        prepare.finalReceived(generation, candidates)
}
