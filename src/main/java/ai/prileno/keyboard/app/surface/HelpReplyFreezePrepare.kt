/*
 * Wraps the freeze step as a reporter callback, freezing the single preview revision for the
 * stored generation with the given preview action and returning the prepare result.
 */
package ai.prileno.keyboard.app.surface

internal class HelpReplyFreezePrepare(
    private val generation: HelpReplyAdoptionGenerationLease,
    private val revision: HelpReplyAdoptionSingleRevision,
    private val action: HelpReplyAdoptionPreviewAction,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> {
    override fun invoke(
        prepare: HelpReplyAdoptionReporter,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> =
        prepare.freezeSinglePreview(generation, revision, action)
}
