/*
 * Outcomes of saving an override: the saved document, a rejection with its reason, or an
 * unavailable state.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideSaveResult {
    data class Saved(
        val document: InternalHelpReplyOverrideDocument,
    ) : InternalHelpReplyOverrideSaveResult

    data class Rejected(
        val reason: InternalHelpReplyOverrideInvalidReason,
        val replyIndex: Int? = null,
    ) : InternalHelpReplyOverrideSaveResult

    data object Unavailable : InternalHelpReplyOverrideSaveResult
}
