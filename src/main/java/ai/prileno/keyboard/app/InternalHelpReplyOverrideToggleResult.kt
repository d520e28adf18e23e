/*
 * Outcomes of toggling an override: the new enabled state with a document that may be null, a
 * rejection with its reason, or an unavailable state.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideToggleResult {
    data class Updated(
        val enabled: Boolean,
        val document: InternalHelpReplyOverrideDocument?,
    ) : InternalHelpReplyOverrideToggleResult

    data class Rejected(
        val reason: InternalHelpReplyOverrideInvalidReason,
    ) : InternalHelpReplyOverrideToggleResult

    data object Unavailable : InternalHelpReplyOverrideToggleResult
}
