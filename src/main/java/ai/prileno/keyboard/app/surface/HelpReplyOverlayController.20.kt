package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyExperienceState
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyLaunchDecision

internal class HelpReplyOverlayController {
    /**
     * Sealed, so every when over it must cover both Launch and CurrentEditor.
     */
    internal sealed interface OnboardingHelpReplyEntrySource {
        data class Launch(
            val snapshot: OnboardingHelpReplyLaunchSnapshot,
            val decision: AndroidOnboardingHelpReplyLaunchDecision,
        ) : OnboardingHelpReplyEntrySource

        data class CurrentEditor(
            val snapshot: OnboardingHelpReplyEditorSnapshot,
        ) : OnboardingHelpReplyEntrySource
    }

    internal data class OnboardingHelpReplyLaunchSnapshot(
        val launchRequested: Boolean,
        val sourceText: String?,
        val requestAttemptId: String?,
        val requestedAtEpochMs: Long?,
        val experienceState: AndroidOnboardingHelpReplyExperienceState,
    )

    private sealed interface PreparedHelpReplyCandidateInsert {
        /**
         * The var fields change after creation, and as a data class its equals and hashCode change
         * with them, so it should not be kept in a hash-based set or used as a map key while it is
         * being mutated.
         */
        data class Untracked(
            val binding: HelpReplyAdoptionPresentationBinding? = null,
            var lease: HelpReplyAdoptionInsertLease? = null,
            var resolution: HelpReplyAdoptionInsertResolution? = null,
            var settlementScheduled: Boolean = false,
        ) : PreparedHelpReplyCandidateInsert
    }

    private sealed interface PreparedHelpReplyAdoptionInsert {
        /**
         * Same mutable-equality rule as the candidate insert.
         */
        data class Untracked(
            val lifecycle: HelpReplyAdoptionLifecycle,
            val revision: HelpReplyAdoptionSingleRevision,
            var prepared: HelpReplyAdoptionPreparedSingleRevision? = null,
            var resolution: HelpReplyAdoptionInsertResolution? = null,
            var settlementScheduled: Boolean = false,
        ) : PreparedHelpReplyAdoptionInsert
    }

    private sealed interface PreparedHelpReplyFinalPresentation {
        /**
         * A single shared instance that, unlike Tracked, holds no binding.
         */
        data object Untracked : PreparedHelpReplyFinalPresentation

        data class Tracked(
            val binding: HelpReplyAdoptionPresentationBinding,
        ) : PreparedHelpReplyFinalPresentation
    }
}
