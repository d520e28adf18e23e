/*
 * Tracks when the help-reply trial was copied, pasted and completed, with a null timestamp meaning
 * that step is still pending; isComplete requires all three.
 */
package ai.prileno.keyboard.app

data class AndroidOnboardingHelpReplyExperienceState(
    val copiedAtEpochMs: Long? = null,
    val pastedAtEpochMs: Long? = null,
    val replyCompletedAtEpochMs: Long? = null,
    val lastTemplateId: String? = null,
    val generatedReplyText: String? = null
) {
    val isCopied: Boolean
        get() = copiedAtEpochMs != null

    val isComplete: Boolean
        get() = copiedAtEpochMs != null &&
            pastedAtEpochMs != null &&
            replyCompletedAtEpochMs != null
}
