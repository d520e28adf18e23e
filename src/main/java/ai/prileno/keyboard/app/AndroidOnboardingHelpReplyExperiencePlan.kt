/*
 * Pure functions that move an immutable help-reply state through copy, paste and reply-completion
 * timestamps, and derive timing decisions from it. Each mark call returns a new state through
 * copy, so callers must keep the returned value. After completion, a result preview lasts at least
 * two seconds before the celebration check turns true.
 */
package ai.prileno.keyboard.app

object AndroidOnboardingHelpReplyExperiencePlan {
    const val RESULT_PREVIEW_MIN_DURATION_MS = 2_000L
    const val CELEBRATION_DURATION_MS = 3_000L

    fun shouldAutoOpenHelpReplyKeyboard(state: AndroidOnboardingHelpReplyExperienceState): Boolean =
        state.isCopied && !state.isComplete

    fun markCopied(
        state: AndroidOnboardingHelpReplyExperienceState,
        nowEpochMs: Long,
    ): AndroidOnboardingHelpReplyExperienceState =
        state.copy(copiedAtEpochMs = nowEpochMs)

    fun markPasted(
        state: AndroidOnboardingHelpReplyExperienceState,
        nowEpochMs: Long,
    ): AndroidOnboardingHelpReplyExperienceState =
        state.copy(pastedAtEpochMs = nowEpochMs)

    fun markReplyCompleted(
        state: AndroidOnboardingHelpReplyExperienceState,
        templateId: String?,
        generatedReplyText: String?,
        nowEpochMs: Long,
    ): AndroidOnboardingHelpReplyExperienceState {
        // Prefers the new text, trimmed. If it is null or blank, the stored trimmed text is used,
        // and otherwise null.
        val nextGeneratedReplyText = generatedReplyText
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: state.generatedReplyText?.trim()?.takeIf { it.isNotBlank() }
        // Missing copy and paste times are filled with now. lastTemplateId is replaced even when
        // the new value is null.
        return state.copy(
            copiedAtEpochMs = state.copiedAtEpochMs ?: nowEpochMs,
            pastedAtEpochMs = state.pastedAtEpochMs ?: nowEpochMs,
            replyCompletedAtEpochMs = nowEpochMs,
            lastTemplateId = templateId,
            generatedReplyText = nextGeneratedReplyText,
        )
    }

    fun resultPreviewDelayMs(
        state: AndroidOnboardingHelpReplyExperienceState,
        nowEpochMs: Long,
    ): Long {
        val completedAtEpochMs = state.replyCompletedAtEpochMs
        if (!state.isComplete || completedAtEpochMs == null) return 0L
        // Gives the remaining preview time. For example, completed at 1000 and now 1500 gives
        // 1500. A clock earlier than completion gives the full 2000.
        return (RESULT_PREVIEW_MIN_DURATION_MS - (nowEpochMs - completedAtEpochMs).coerceAtLeast(0L))
            .coerceAtLeast(0L)
    }

    /**
     * Stays false during the preview window and turns true once the delay reaches zero.
     */
    fun shouldShowCelebration(
        state: AndroidOnboardingHelpReplyExperienceState,
        nowEpochMs: Long,
    ): Boolean =
        state.isComplete && resultPreviewDelayMs(state, nowEpochMs) == 0L
}
