package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AndroidSpotlightOverlayView
import ai.prileno.keyboard.app.ForceUpdateSignal
import ai.prileno.keyboard.app.HelpReplyGenerationPlan
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.SplitSendPreviewMode
import ai.prileno.keyboard.app.SplitSendPreviewSource
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

class HelpReplyOverlayController(
    private val context: Context,
    private val mainHandler: Handler,
    private val featureHost: FeatureHost,
    draft: TypingSessionDraft,
    private val spaceView: (Int) -> View,
    private val matchOverlayHeight: (Int) -> LinearLayout.LayoutParams,
    private val overlayHeader: (FeatureHostContext) -> LinearLayout,
    private val imeUpgradePanel: (ForceUpdateSignal, FeatureHostContext) -> LinearLayout,
    private val isOverlayContainerInitialized: () -> Boolean,
    private val getSplitSendPreview: () -> SplitSendPreviewState?
) {
    /**
     * The initial state is computed once from the draft's text, cursor and visible input at
     * construction.
     */
    private var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationPlan.initial(
            continuation = HelpReplyGenerationPlan.deleteNextForEmptySource(
                sourceText = draft.text,
                cursor = draft.cursor,
                visibleInput = draft.visibleInputText
            )
        )
    private val helpReplyToastSequence = AtomicGenerationEpoch()
    private var renderedHostContext: FeatureHostContext? = null
    private var activeHelpReplyTemplatePressContext: FeatureHostContext? = null
    private var helpReplyTemplateRefreshRenderPending = false
    private var renderedHelpReplyTemplatePresentation: HelpReplyTemplatePresentationSnapshot? = null

    internal fun updateHelpReplyMultipleChoicePreview(attemptId: String?) {
        // Ids and texts stay paired so candidateIds and candidates line up by index.
        val candidates = helpReplyUiState.streamingCandidates
            .mapNotNull { candidate ->
                val id = candidate.id.trim()
                val text = candidate.text.trim()
                // Entries whose id or text is blank after trimming are dropped.
                if (id.isBlank() || text.isBlank()) {
                    null
                } else {
                    id to text
                }
            }
        // With no usable candidates, the existing preview is left untouched.
        if (candidates.isEmpty()) {
            return
        }
        // Only an existing HelpReply ReplyChoice preview supplies the fallback attempt id and
        // keeps its animationId. Any other preview is replaced with animationId 0.
        val current = getSplitSendPreview()
            ?.takeIf {
                it.source == SplitSendPreviewSource.HelpReply && it.mode == SplitSendPreviewMode.ReplyChoice
            }
        // A null or blank attemptId keeps the current preview's attempt id rather than clearing
        // it.
        val previewAttemptId = attemptId?.takeIf(String::isNotBlank) ?: current?.attemptId
        setSplitSendPreview(
            SplitSendPreviewState(
                source = SplitSendPreviewSource.HelpReply,
                candidates = candidates.map { it.second },
                canonicalText = candidates.joinToString("\n") { it.second },
                mode = SplitSendPreviewMode.ReplyChoice,
                attemptId = previewAttemptId,
                animationId = current?.animationId ?: 0L,
                candidateIds = candidates.map { it.first },
                serverIdentity = previewAttemptId?.let(LocalHelpReplyAttemptIdentity::isLocalAttemptId) == true
            )
        )
    }

    internal fun showHelpReplyToast(
        message: String,
        error: Boolean = false,
        hostContext: FeatureHostContext? = null
    ) {
        val targetHostContext = hostContext ?: renderedHostContext
        // With no current interaction or no overlay container yet, a system Toast is the only way
        // left to show the message.
        if (targetHostContext == null || !isCurrentHelpReplyInteraction(targetHostContext) || !isOverlayContainerInitialized()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return
        }
        // The notice replaces the whole UI state, not just the toast field.
        helpReplyUiState = HelpReplyGenerationPlan.notice(
            message = message,
            error = error
        )
        renderHelpReplyIfCurrent(targetHostContext)
        scheduleHelpReplyToastDismiss(targetHostContext)
    }

    private fun scheduleHelpReplyToastDismiss(hostContext: FeatureHostContext) {
        // Only the most recently shown toast may clear itself.
        val token = helpReplyToastSequence.advance()
        mainHandler.postDelayed({
            // Does nothing if a newer toast was scheduled, the interaction changed, or the toast
            // is already gone.
            if (!helpReplyToastSequence.isCurrent(token) ||
                !isCurrentHelpReplyInteraction(hostContext) ||
                helpReplyUiState.toast == null
            ) {
                return@postDelayed
            }
            // Only the toast is cleared, and the rest of the state is kept.
            helpReplyUiState = helpReplyUiState.copy(toast = null)
            renderHelpReplyIfCurrent(hostContext)
        }, 1800L)
    }

    internal fun renderInto(hostContext: FeatureHostContext) {
        // Throws IllegalArgumentException if rendered for another overlay or a host context that
        // is no longer current.
        require(
            hostContext.surface.overlay == OverlaySurface.HelpReply &&
                featureHost.isCurrent(hostContext)
        ) { "HelpReply rendered with a stale host context" }
        renderedHostContext = hostContext
        // A press context left over from an earlier render is dropped.
        if (activeHelpReplyTemplatePressContext != hostContext) {
            activeHelpReplyTemplatePressContext = null
        }
        helpReplyTemplateRefreshRenderPending = false
        renderedHelpReplyTemplatePresentation = storedHelpReplyTemplatePresentationSnapshot()
        var onboardingSpotlightTarget: View? = null
        val showOnboardingSpotlight = shouldShowHelpReplyOnboardingSpotlight()
        getOverlayContainer().addView(FrameLayout(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), 0, dp(8), 0)
                addView(overlayHeader(hostContext), LinearLayout.LayoutParams(MATCH_PARENT, dp(40)))
                // When an upgrade is required, the panel fills the remaining height and
                // return@apply skips the source field and grid entirely.
                getImeUpgradeRequired()?.let { signal ->
                    addView(imeUpgradePanel(signal, hostContext), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    return@apply
                }
                addView(FrameLayout(context).apply {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(spaceView(6))
                        addView(helpReplySourceField(hostContext), matchOverlayHeight(51))
                        addView(spaceView(12))
                        // The grid reports its view so it can become the spotlight target, and
                        // this happens only when the spotlight is shown.
                        addView(helpReplyGridUtilityFrame(hostContext) { view ->
                            if (showOnboardingSpotlight) {
                                onboardingSpotlightTarget = view
                            }
                        }, matchOverlayHeight(159))
                        addView(spaceView(4))
                    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    // Added after the content so the toast panel draws on top of it.
                    helpReplyUiState.toast?.let { toast ->
                        addView(helpReplyToastPanel(toast), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }
                }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Added last so it draws above the content and any toast. When the upgrade panel took
            // over, no grid was built, the target stays null and no spotlight is added.
            if (showOnboardingSpotlight) {
                onboardingSpotlightTarget?.let { target ->
                    addView(
                        AndroidSpotlightOverlayView(
                            context = context,
                            targets = listOf(
                                AndroidSpotlightOverlayView.Target(
                                    view = target,
                                    paddingLeft = dp(5).toFloat(),
                                    paddingRight = dp(5).toFloat()
                                )
                            ),
                            dimColor = 0x6B171C24,
                            allowOutsideInteraction = true
                        ).apply {
                            contentDescription = "keyboard.help_reply.onboarding_spotlight"
                        },
                        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    )
                }
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }
}
