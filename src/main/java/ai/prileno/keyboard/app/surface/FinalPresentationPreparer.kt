/*
 * The operation the adoption reporter runs when the final candidates arrive, turning the
 * generation lease and candidates into a presentation lease result.
 */
package ai.prileno.keyboard.app.surface

internal class FinalPresentationPreparer(
    private val generation: HelpReplyAdoptionGenerationLease,
    private val candidates: List<HelpReplyAdoptionCandidate>,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> {
    override fun invoke(
        reporter: HelpReplyAdoptionReporter,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> =
        reporter.finalReceived(generation, candidates)
}
