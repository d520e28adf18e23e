/*
 * Preparation step that asks the given reporter to handle the final candidates under the captured
 * generation lease; PrepareFinalPresentationObservation passes it to the reporter's prepare call
 * along with the delivery handler.
 */
package ai.prileno.keyboard.app.surface

internal class PrepareFinalCandidatesPreparer(
    private val generation: HelpReplyAdoptionGenerationLease,
    private val candidates: List<HelpReplyAdoptionCandidate>,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> {

    override fun invoke(
        reporter: HelpReplyAdoptionReporter,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> =
        reporter.finalReceived(generation, candidates)
}
