/*
 * Preparation step that, given a reporter, calls prepareSingleRevision with the captured
 * generation lease and revision and returns its result; SingleRevisionObservation supplies it to
 * the reporter's prepare call.
 */
package ai.prileno.keyboard.app.surface

internal class SingleRevisionPreparer(
    private val generation: HelpReplyAdoptionGenerationLease,
    private val revision: HelpReplyAdoptionSingleRevision,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision> {

    override fun invoke(
        reporter: HelpReplyAdoptionReporter,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision> =
        reporter.prepareSingleRevision(generation, revision)
}
