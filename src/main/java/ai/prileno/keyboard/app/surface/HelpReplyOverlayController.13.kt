package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyExperiencePlan
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyExperienceState
import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.app.GeneratedTextPunctuationFormatter
import ai.prileno.keyboard.app.HelpReplySplitSendPlan
import ai.prileno.keyboard.app.SplitSendPreviewMode
import ai.prileno.keyboard.app.SplitSendPreviewSource
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.optionalLongValue
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import android.content.Context
import android.view.HapticFeedbackConstants

class HelpReplyOverlayController(
    private val context: Context,
    private val featureHost: FeatureHost,
    private val selectedPunctuationMode: () -> String,
    private val getSplitSendPreview: () -> SplitSendPreviewState?,
) {
    private var lastInsertedHelpReplyCandidate: StripContent.HelpReply? = null
    private var lastInsertedHelpReplyText: String? = null
    private var lastHelpReplySplitSourceText: String? = null

    private var activeHelpReplyGestureOwner: SplitSendGestureOwner? = null

    private var helpReplyDraftSource: String? = null

    private var helpReplyTextSourceState: HelpReplyTextSourceState =
        HelpReplyTextSourceState.fromLegacyText("")

    private var isSynchronizingHelpReplyTextSource: Boolean = false

    private var helpReplySourceIsOnboarding: Boolean = false

    private var onboardingHelpReplyAttemptId: String? = null

    private var selectedHelpReplyTemplateId: String? = null

    private var activeHelpReplyAdoptionPresentation: HelpReplyAdoptionPresentationBinding? = null

    private fun performHelpReplyChoiceInsert(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
        index: Int,
        text: String,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        // Identity, not equality: a replaced preview (even an equal copy) means the user's choice
        // belongs to an older result, so the tap is dropped.
        val preview = splitSendPreview?.takeIf { it === expectedPreview } ?: return
        if (preview.source != SplitSendPreviewSource.HelpReply ||
            preview.mode != SplitSendPreviewMode.ReplyChoice
        ) return
        val candidateId = preview.candidateIds.getOrNull(index)
        val attemptId = preview.attemptId
        val formattedText = formatGeneratedTextForInsert(text)
        // Formatting can leave nothing insertable, so the blank check runs on the formatted text.
        if (formattedText.trim().isEmpty()) {
            showHelpReplyToast("没有生成可插入内容", true)
            return
        }
        // The candidate keeps the unformatted text, and a missing id becomes an empty string.
        val candidate = HelpReplyAdoptionCandidate(candidateId.orEmpty(), index, text)
        val productContent = newHelpReplyFinalProductContent()
        prepareHelpReplyCandidateInsert(
            activeHelpReplyAdoptionPresentation,
            candidate,
            formattedText,
            productContent,
        ) prepared@{ insertPrepared ->
            if (!isCurrentHelpReplyInteraction(hostContext) ||
                splitSendPreview !== preview
            ) {
                settleHelpReplyCandidateInsert(
                    insertPrepared,
                    HelpReplyAdoptionInsertResolution.StaleContext,
                )
                return@prepared
            }
            // `admitted` only says whether the host accepted the action. The callback reports the
            // terminal result, and a non-Applied result settles the insert as Rejected.
            val admitted = featureHost.submit(
                hostContext,
                HostAction.CommitText(formattedText),
            ) { terminal ->
                if (terminal !is CommandResult.Applied) {
                    settleHelpReplyCandidateInsert(
                        insertPrepared,
                        HelpReplyAdoptionInsertResolution.Rejected,
                    )
                    return@submit
                }
                // The formatted text is what now sits in the editor, while the raw text is the
                // split source. Split-send later hands both to HelpReplySplitSendPlan.start
                // together with the text before the cursor.
                lastInsertedHelpReplyText = formattedText
                lastHelpReplySplitSourceText = text
                markOnboardingHelpReplyPastedIfNeeded()
            }
            // A refused submit settles as Rejected. The toast appears only if the same interaction
            // is still in front of the user.
            if (!admitted) {
                settleHelpReplyCandidateInsert(
                    insertPrepared,
                    HelpReplyAdoptionInsertResolution.Rejected,
                )
                if (isCurrentHelpReplyInteraction(hostContext)) {
                    showHelpReplyToast("当前输入框无法插入内容", true)
                }
            }
        }
    }

    internal fun regenerateHelpReplyChoices(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val preview = splitSendPreview?.takeIf { it === expectedPreview } ?: return
        if (preview.source != SplitSendPreviewSource.HelpReply ||
            preview.mode != SplitSendPreviewMode.ReplyChoice
        ) return
        // The flagged copy becomes the current preview, and later steps compare against this exact
        // instance.
        val exitedPreview = preview.copy(isRegeneratingChoices = true)
        splitSendPreview = exitedPreview
        reportHelpReplyPreviewOutcome("result_exited", preview)
        // Reporting the outcome or rendering can replace the preview or end the interaction.
        // Regeneration starts only if neither happened.
        if (splitSendPreview !== exitedPreview || !isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        renderHelpReplyIfCurrent(hostContext)
        if (splitSendPreview !== exitedPreview || !isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        startHelpReplyGeneration(
            hostContext,
            "multiple",
            HelpReplyAdoptionLifecycleReason.Regenerated,
            HelpReplyAdoptionGenerationCause.Regenerate,
        )
    }

    internal fun claimHelpReplySplitSendOutcomePublication(
        preview: SplitSendPreviewState,
    ): (() -> Unit)? {
        // A missing or blank attempt id means there is no outcome to publish.
        val attemptId = preview.attemptId?.takeIf { it.isNotBlank() } ?: return null
        val prepared = prepareHelpReplyOutcome(
            StripContent.HelpReply(
                preview.originalText,
                attemptId,
                preview.candidateIds.firstOrNull(),
                preview.candidateIndex,
            ),
        ) ?: return null
        // The outcome is prepared now, but dispatching is left to the returned closure, so the
        // caller chooses when to publish it.
        return {
            dispatchHelpReplyOutcome(prepared)
        }
    }

    private fun beginHelpReplySplitSendPreview(
        hostContext: FeatureHostContext,
        gestureOwner: SplitSendGestureOwner,
        onComplete: (SplitSendPreviewState?) -> Unit,
    ) {
        if (!isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
            onComplete(null)
            return
        }
        // These are snapshotted before the asynchronous read, so the plan uses what was inserted
        // when the gesture began.
        val lastInsertedText = lastInsertedHelpReplyText
        val lastSplitSourceText = lastHelpReplySplitSourceText
        val lastCandidate = lastInsertedHelpReplyCandidate
        // Reads up to 2000 characters before the cursor and none after it.
        val admitted = featureHost.submit(
            hostContext,
            HostAction.ReadSurroundingText(2000, 0),
        ) { terminal ->
            if (!isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
                onComplete(null)
                return@submit
            }
            val surroundingText = (terminal as? CommandResult.Applied)?.payload
                as? CommandPayload.SurroundingText
            if (surroundingText == null) {
                showHelpReplyToast("当前输入框无法分句发送", true)
                onComplete(null)
                return@submit
            }
            val result = HelpReplySplitSendPlan.start(
                lastInsertedText,
                lastSplitSourceText,
                lastCandidate?.attemptId,
                lastCandidate?.candidateId,
                lastCandidate?.candidateIndex,
                getCurrentEditorAction(),
                surroundingText.beforeCursor,
            )
            val state = result.state
            if (state == null) {
                showHelpReplyToast(result.message ?: "无法分句发送")
                onComplete(null)
                return@submit
            }
            getOverlayContainer().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // The gesture may have ended while the text was being read, so ownership is checked
            // again before the preview is published.
            if (!isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
                onComplete(null)
                return@submit
            }
            splitSendPreview = state
            setOverlayMessage(null)
            renderHelpReplyIfCurrent(hostContext)
            // The caller receives the state only while this gesture still owns it, it is still the
            // current preview, and the interaction is current. Otherwise it receives null.
            onComplete(
                state.takeIf {
                    activeHelpReplyGestureOwner === gestureOwner &&
                        splitSendPreview === it &&
                        isCurrentHelpReplyInteraction(hostContext)
                },
            )
        }
        if (!admitted && isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
            showHelpReplyToast("当前输入框无法分句发送", true)
        }
        // On a refused submit the callback never produced a result, so the caller is completed
        // with null here.
        if (!admitted) {
            onComplete(null)
        }
    }

    private fun isExactHelpReplySourceGesture(
        hostContext: FeatureHostContext,
        gestureOwner: SplitSendGestureOwner,
    ): Boolean {
        return isCurrentHelpReplyInteraction(hostContext) &&
            activeHelpReplyGestureOwner === gestureOwner
    }

    private fun formatGeneratedTextForInsert(text: String): String {
        return GeneratedTextPunctuationFormatter.formatFinalText(
            text,
            selectedPunctuationMode(),
        )
    }

    private fun appOwnedHelpReplySource(): String? {
        return AppPrefs.prefs(context)
            .getString("onboarding_help_reply_source", null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    private fun isOnboardingHelpReplySource(source: String): Boolean {
        // Without a stored onboarding source, no text counts as onboarding. Both sides are
        // compared trimmed.
        val onboardingSource = appOwnedHelpReplySource() ?: return false
        return source.trim() == onboardingSource
    }

    private fun onboardingHelpReplyExperienceState(): AndroidOnboardingHelpReplyExperienceState {
        val prefs = AppPrefs.prefs(context)
        return AndroidOnboardingHelpReplyExperienceState(
            prefs.optionalLongValue("onboarding_help_reply_copied_at"),
            prefs.optionalLongValue("onboarding_help_reply_pasted_at"),
            prefs.optionalLongValue("onboarding_help_reply_completed_at"),
            prefs.getString("onboarding_help_reply_template_id", null),
            prefs.getString("onboarding_help_reply_result_text", null),
        )
    }

    private fun markOnboardingHelpReplyPastedIfNeeded() {
        if (!hasCurrentOnboardingHelpReplyAttempt()) return
        val current = onboardingHelpReplyExperienceState()
        // The pasted time is written at most once and never after completion.
        if (current.pastedAtEpochMs != null || current.isComplete) return
        val updated = AndroidOnboardingHelpReplyExperiencePlan.markPasted(
            current,
            System.currentTimeMillis(),
        )
        // A null timestamp is persisted as 0.
        AppPrefs.prefs(context).edit()
            .putLong("onboarding_help_reply_pasted_at", updated.pastedAtEpochMs ?: 0L)
            .apply()
    }

    private fun markOnboardingHelpReplyCompletedIfNeeded(generatedReplyText: String) {
        if (!helpReplySourceIsOnboarding || !hasCurrentOnboardingHelpReplyAttempt()) return
        val current = onboardingHelpReplyExperienceState()
        if (current.isComplete) return
        val updated = AndroidOnboardingHelpReplyExperiencePlan.markReplyCompleted(
            current,
            selectedHelpReplyTemplateId,
            generatedReplyText,
            System.currentTimeMillis(),
        )
        // Completion clears the pending onboarding launch request. All three timestamps are
        // rewritten, with null as 0.
        AppPrefs.prefs(context).edit()
            .remove("onboarding_launch_help_reply")
            .remove("onboarding_launch_help_reply_requested_at")
            .putLong("onboarding_help_reply_copied_at", updated.copiedAtEpochMs ?: 0L)
            .putLong("onboarding_help_reply_pasted_at", updated.pastedAtEpochMs ?: 0L)
            .putLong("onboarding_help_reply_completed_at", updated.replyCompletedAtEpochMs ?: 0L)
            .also { prefs ->
                if (updated.lastTemplateId.isNullOrBlank()) {
                    prefs.remove("onboarding_help_reply_template_id")
                } else {
                    prefs.putString("onboarding_help_reply_template_id", updated.lastTemplateId)
                }
                if (updated.generatedReplyText.isNullOrBlank()) {
                    prefs.remove("onboarding_help_reply_result_text")
                } else {
                    prefs.putString(
                        "onboarding_help_reply_result_text",
                        updated.generatedReplyText,
                    )
                }
            }
            .apply()
    }

    private fun hasCurrentOnboardingHelpReplyAttempt(): Boolean {
        // Both the in-memory attempt id and the stored one must be non-blank and equal.
        val current = onboardingHelpReplyAttemptId?.takeIf { it.isNotBlank() } ?: return false
        return AppPrefs.prefs(context)
            .getString("onboarding_help_reply_attempt_id", null)
            ?.takeIf { it.isNotBlank() } == current
    }

    private fun currentHelpReplyTextSourceState(): HelpReplyTextSourceState {
        val legacyText = helpReplyDraftSource?.trim().orEmpty()
        // The draft source wins: whenever its trimmed text differs from the combined text, the
        // structured state is rebuilt from it.
        if (legacyText != helpReplyTextSourceState.combinedText) {
            helpReplyTextSourceState = HelpReplyTextSourceState.fromLegacyText(legacyText)
        }
        return helpReplyTextSourceState
    }

    private fun setHelpReplyTextSourceState(state: HelpReplyTextSourceState) {
        helpReplyTextSourceState = state
        // The flag is raised only while the draft is updated from this state. Blank combined text
        // is stored as null.
        isSynchronizingHelpReplyTextSource = true
        setHelpReplyDraftSource(state.combinedText.ifBlank { null })
        isSynchronizingHelpReplyTextSource = false
    }

    private fun helpReplyDisplaySource(maxChars: Int): String? {
        return currentHelpReplyTextSourceState().combinedText
            .trim()
            .take(maxChars)
            .takeIf { it.isNotBlank() }
    }

    private fun helpReplySourceText(maxRunes: Int): String {
        val source = currentHelpReplyTextSourceState().combinedText.trim()
        return source.takeAtMostUnicodeCodePoints(maxRunes)
    }

}
