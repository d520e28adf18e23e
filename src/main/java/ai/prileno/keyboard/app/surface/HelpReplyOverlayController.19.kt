package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyExperienceState

class HelpReplyOverlayController {

    /**
     * As a data class, two fences are equal only when both lifecycle and sequence token are equal.
     */
    internal data class HelpReplyReadyFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
    )

    internal data class HelpReplyRevisionFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
        val revision: HelpReplyAdoptionSingleRevision,
    )

    /**
     * Declaration order sets each constant's ordinal and compareTo result, so reordering changes
     * both.
     */
    internal enum class HelpReplySocketRetirement {
        CANCEL,
        GRACEFUL_CLOSE,
        NONE,
    }

    /**
     * Equality also compares the candidate list element by element, in order, plus
     * frozenAtPrepare.
     */
    internal data class HelpReplyPresentationFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
        val candidates: List<HelpReplyAdoptionCandidate>,
        val frozenAtPrepare: Boolean,
    )
    internal data class HelpReplyPresentationCommitFence(
        val binding: HelpReplyAdoptionPresentationBinding,
        val sequence: AtomicGenerationEpoch.Token,
    )
    internal data class HelpReplyTerminalClaim(
        val terminalSequence: AtomicGenerationEpoch.Token,
        val authority: HelpReplyGenerationAuthority,
    )
    data class OnboardingHelpReplyEditorSnapshot(
        val hostPackageName: String?,
        val privateImeOptions: String?,
        val onboardingCompleted: Boolean,
        val sourceText: String?,
        val requestAttemptId: String?,
        val experienceState: AndroidOnboardingHelpReplyExperienceState,
    )
}
