/*
 * Applies a final server frame to the help-reply overlay once its presentation has been prepared.
 * In multiple mode it turns the candidates into a split-send preview, or reports an empty result
 * when no preview comes back. Otherwise it commits the primary candidate as a single reply. Every
 * path ends by trying to complete the claimed terminal, retiring the stale generation if the
 * controller refuses the claim, and then calling frameDone.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyChoiceCandidate
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyMultipleChoicePlan
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyAdoptionLifecycle
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.HelpReplyTerminalClaim
import ai.prileno.keyboard.app.surface.HelpReplyOverlayController.PreparedHelpReplyFinalPresentation
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.HelpReplyServerFrame

internal class HelpReplyFinalFrameCallback(
    private val normalizedReplyCountMode: String,
    private val frame: HelpReplyServerFrame,
    private val controller: HelpReplyOverlayController,
    private val requestAdoptionLifecycle: HelpReplyAdoptionLifecycle,
    private val hostContext: FeatureHostContext,
    private val terminalClaim: HelpReplyTerminalClaim,
    private val frameDone: () -> Unit,
) : (PreparedHelpReplyFinalPresentation) -> Unit {
    override fun invoke(finalPresentation: PreparedHelpReplyFinalPresentation) {
        // Multiple-choice mode publishes a split-send preview instead of committing a single reply.
        if (normalizedReplyCountMode == "multiple") {
            // The current preview's animation id is carried over, or 0L when no preview is
            // showing, and the attempt id is checked to flag locally created attempts.
            val preview =
                HelpReplyMultipleChoicePlan.previewFromFinal(
                    (frame as HelpReplyServerFrame.Final).attemptId,
                    frame.candidates.map { HelpReplyChoiceCandidate(it.id, it.content) },
                    controller.splitSendPreview?.animationId ?: 0L,
                    LocalHelpReplyAttemptIdentity.isLocalAttemptId(frame.attemptId),
                )
            // Generation UI state and streaming state are reset before either branch, so both the
            // empty path and the preview path render from cleared state.
            controller.helpReplyUiState = HelpReplyGenerationUiState()
            controller.helpReplyStreamingState = null
            // Only a Tracked presentation carries a binding; for any other prepared presentation
            // the adoption reporting steps below are skipped.
            val binding = (finalPresentation as? PreparedHelpReplyFinalPresentation.Tracked)?.binding
            if (preview == null) {
                controller.splitSendPreview = null
                // An empty result discards the tracked lease and marks the binding terminal before
                // the whole lifecycle is closed with the same EmptyResult reason.
                binding?.let { presentation ->
                    requestAdoptionLifecycle.reporter.discardPresentation(
                        presentation.lease,
                        HelpReplyAdoptionLifecycleReason.EmptyResult,
                    )
                    presentation.terminal = true
                }
                controller.closeExactHelpReplyAdoptionLifecycle(
                    requestAdoptionLifecycle,
                    HelpReplyAdoptionLifecycleReason.EmptyResult,
                )
                controller.renderHelpReplyIfCurrent(hostContext)
                controller.showHelpReplyToast("没有生成可插入内容", true)
            } else {
                // The commit is counted only if, when the check runs, the terminal claim is still
                // accepted and this binding is still the lifecycle's final presentation.
                binding?.let { presentation ->
                    controller.observeHelpReplyAdoptionPresentationCommitted(presentation) {
                        controller.acceptsHelpReplyTerminalCompletion(terminalClaim) &&
                            requestAdoptionLifecycle.finalPresentation === presentation
                    }
                }
                controller.splitSendPreview = preview
                controller.renderHelpReplyIfCurrent(hostContext)
                // The impression is scheduled after rendering, and its check requires this exact
                // preview, this binding as the active presentation and help-reply mode all to
                // still hold.
                binding?.let { presentation ->
                    controller.scheduleHelpReplyAdoptionImpression(presentation) {
                        controller.splitSendPreview === preview &&
                            controller.activeHelpReplyAdoptionPresentation === presentation &&
                            controller.isHelpReplyMode()
                    }
                }
                if (!controller.completeClaimedHelpReplyTerminal(terminalClaim)) {
                    controller.retireExactStaleHelpReplyGeneration(
                        terminalClaim.authority,
                        terminalClaim.terminalSequence,
                    )
                }
                frameDone()
            }
            // For an empty result, terminal completion and frameDone run here, after the lifecycle
            // is closed and the toast is shown.
            if (preview == null) {
                if (!controller.completeClaimedHelpReplyTerminal(terminalClaim)) {
                    controller.retireExactStaleHelpReplyGeneration(
                        terminalClaim.authority,
                        terminalClaim.terminalSequence,
                    )
                }
                frameDone()
            }
            return
        }
        // Each candidate becomes a strip entry carrying its content, the frame's attempt id, its
        // candidate id and its position in the list.
        val parts =
            (frame as HelpReplyServerFrame.Final).candidates.mapIndexed { index, candidate ->
                StripContent.HelpReply(
                    candidate.content,
                    frame.attemptId,
                    candidate.id,
                    index,
                )
            }
        // For candidates [a, b] with primary b this picks index 1; with an unknown primary it
        // picks index 0, and with no candidates it is null.
        val primaryText =
            (parts.firstOrNull { it.candidateId == frame.primaryCandidateId } ?: parts.firstOrNull())
        // Terminal completion and frameDone run from the callback given to commitHelpReplyFinal,
        // not right after this call returns.
        controller.commitHelpReplyFinal(primaryText, terminalClaim, finalPresentation) {
            if (!controller.completeClaimedHelpReplyTerminal(terminalClaim)) {
                controller.retireExactStaleHelpReplyGeneration(
                    terminalClaim.authority,
                    terminalClaim.terminalSequence,
                )
            }
            frameDone()
        }
    }
}
