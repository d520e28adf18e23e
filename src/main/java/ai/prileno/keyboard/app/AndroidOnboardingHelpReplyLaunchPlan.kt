/*
 * Turns a pending help-reply launch request into a decision through ordered checks. No request
 * changes nothing, and a finished experience or an invalid request only clears the flag. A valid
 * request opens help-reply. The flag is cleared whenever a request existed, so each request is
 * consumed once.
 */
package ai.prileno.keyboard.app

object AndroidOnboardingHelpReplyLaunchPlan {
    /**
     * Thirty minutes in milliseconds (1,800,000). An age of exactly this value still passes,
     * because the check uses <=.
     */
    const val MAX_REQUEST_AGE_MS = 30L * 60L * 1_000L

    fun consume(
        launchRequested: Boolean,
        sourceText: String?,
        requestAttemptId: String?,
        requestedAtEpochMs: Long?,
        nowEpochMs: Long,
        experienceState: AndroidOnboardingHelpReplyExperienceState? = null
    ): AndroidOnboardingHelpReplyLaunchDecision {
        // Leaves the flag alone because there is nothing to consume.
        if (!launchRequested) {
            return AndroidOnboardingHelpReplyLaunchDecision(
                shouldOpenHelpReply = false,
                shouldSeedSource = false,
                shouldClearLaunchFlag = false
            )
        }
        // Checked before the token, so a completed experience never reopens, even for a fresh
        // request.
        if (experienceState?.isComplete == true) {
            return AndroidOnboardingHelpReplyLaunchDecision(
                shouldOpenHelpReply = false,
                shouldSeedSource = false,
                shouldClearLaunchFlag = true
            )
        }
        // The request is only honored with an attempt id and a timestamp that is not in the future and not too old.
        val hasIntegrityToken =
            !requestAttemptId.isNullOrBlank() &&
                requestedAtEpochMs != null &&
                requestedAtEpochMs > 0L &&
                nowEpochMs >= requestedAtEpochMs &&
                nowEpochMs - requestedAtEpochMs <= MAX_REQUEST_AGE_MS
        if (!hasIntegrityToken) {
            return AndroidOnboardingHelpReplyLaunchDecision(
                shouldOpenHelpReply = false,
                shouldSeedSource = false,
                shouldClearLaunchFlag = true
            )
        }
        // Seeding is skipped for null or blank text such as "  ", but the screen still opens.
        return AndroidOnboardingHelpReplyLaunchDecision(
            shouldOpenHelpReply = true,
            shouldSeedSource = !sourceText.isNullOrBlank(),
            shouldClearLaunchFlag = true
        )
    }
}
