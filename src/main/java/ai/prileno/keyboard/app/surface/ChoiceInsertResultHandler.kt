/*
 * Handles the host's result for inserting a chosen help reply candidate. If the interaction or the
 * split-send preview changed in the meantime, the insert is settled as stale. A refused command
 * settles it as rejected and shows an error toast. On Applied it settles the insert, publishes the
 * final product content, clears the split-send state, remembers the inserted reply, updates
 * onboarding, re-renders and reports the outcome.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.PreparedHelpReplyCandidateInsert
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class ChoiceInsertResultHandler(
    private val controller: HelpReplyOverlayController,
    private val hostContext: FeatureHostContext,
    private val preview: SplitSendPreviewState,
    private val adoptionInsert: PreparedHelpReplyCandidateInsert,
    private val productContent: ProductContentSnapshot,
    private val formattedText: String,
    private val attemptId: String?,
    private val candidateId: String,
    private val index: Int,
    private val text: String,
) : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) {
        // Staleness is checked before the result, so even an Applied command on an old interaction
        // or preview is settled as StaleContext and has no further effects.
        if (!controller.isCurrentHelpReplyInteraction(hostContext) ||
            controller.splitSendPreview !== preview
        ) {
            controller.settleHelpReplyCandidateInsert(
                adoptionInsert,
                HelpReplyAdoptionInsertResolution.StaleContext,
            )
        } else if (result is CommandResult.Applied) {
            controller.settleHelpReplyCandidateInsert(
                adoptionInsert,
                HelpReplyAdoptionInsertResolution.Applied,
            )
            controller.publishHelpReplyFinalProductContent(productContent)
            // The preview and gesture are cleared only on the current, applied path, before the
            // reply is remembered for split send.
            controller.splitSendPreview = null
            controller.activeSplitSendGesture = null
            // The remembered reply uses the formatted text, while the unformatted text is kept as
            // the split source.
            controller.rememberLastInsertedHelpReplyForSplitSend(
                StripContent.HelpReply(
                    text = formattedText,
                    attemptId = attemptId,
                    candidateId = candidateId,
                    candidateIndex = index,
                ),
                insertedText = formattedText,
                splitSourceText = text,
            )
            controller.markOnboardingHelpReplyCompletedIfNeeded(formattedText)
            controller.renderHelpReplyIfCurrent(hostContext)
            // Reporting the outcome needs an attempt id; a null or blank one skips it, but the
            // insert is still settled and remembered.
            if (!attemptId.isNullOrBlank()) {
                controller.reportHelpReplyOutcome(
                    StripContent.HelpReply(
                        text = formattedText,
                        attemptId = attemptId,
                        candidateId = candidateId,
                        candidateIndex = index,
                    ),
                )
            }
        } else {
            // Any result other than Applied ends up here.
            controller.settleHelpReplyCandidateInsert(
                adoptionInsert,
                HelpReplyAdoptionInsertResolution.Rejected,
            )
            // Shown as an error toast, like the other refused host actions.
            controller.showHelpReplyToast("当前输入框无法插入内容", error = true)
        }
    }
}
