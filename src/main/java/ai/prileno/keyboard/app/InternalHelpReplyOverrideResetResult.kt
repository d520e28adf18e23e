/*
 * Outcomes of resetting an override: the resulting document, a rejection with its reason, or an
 * unavailable state that carries no data.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideResetResult {
    data class Reset(
        val document: InternalHelpReplyOverrideDocument,
    ) : InternalHelpReplyOverrideResetResult

    data class Rejected(
        val reason: InternalHelpReplyOverrideInvalidReason,
    ) : InternalHelpReplyOverrideResetResult

    data object Unavailable : InternalHelpReplyOverrideResetResult
}
