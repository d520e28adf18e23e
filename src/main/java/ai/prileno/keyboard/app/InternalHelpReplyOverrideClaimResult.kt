/*
 * Outcomes of claiming override replies. Claimed carries the revision, start index, mode and reply
 * texts, and each other case says why nothing was claimed.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideClaimResult {
    data class Claimed(
        val revisionID: String,
        val startIndex: Int,
        val mode: InternalHelpReplyOverrideMode,
        val replies: List<String>
    ) : InternalHelpReplyOverrideClaimResult
    data object Disabled : InternalHelpReplyOverrideClaimResult
    data object Exhausted : InternalHelpReplyOverrideClaimResult
    /**
     * Holds the count of replies still left when too few remain.
     */
    data class InsufficientForMultiple(val remaining: Int) : InternalHelpReplyOverrideClaimResult
    data class Invalid(val reason: InternalHelpReplyOverrideInvalidReason) : InternalHelpReplyOverrideClaimResult
    data object Unavailable : InternalHelpReplyOverrideClaimResult
}
