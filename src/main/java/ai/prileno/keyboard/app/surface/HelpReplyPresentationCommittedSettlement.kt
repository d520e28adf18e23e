/*
 * Builds the settlement for a committed presentation by passing the binding's lease to the
 * reporter's presentationCommitted and returning its result.
 */
package ai.prileno.keyboard.app.surface

internal class HelpReplyPresentationCommittedSettlement(
    private val binding: HelpReplyOverlayController.HelpReplyAdoptionPresentationBinding,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionSettlement {
    override fun invoke(reporter: HelpReplyAdoptionReporter): HelpReplyAdoptionSettlement =
        reporter.presentationCommitted(binding.lease)
}
