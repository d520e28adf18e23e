/*
 * Models the four outcomes of loading a help reply override. Every case except Unavailable reports
 * the enabled flag, and the interface is sealed, so callers can branch exhaustively with when.
 */
package ai.prileno.keyboard.app

sealed interface InternalHelpReplyOverrideLoadResult {
    data class Loaded(
        val enabled: Boolean,
        val document: InternalHelpReplyOverrideDocument,
    ) : InternalHelpReplyOverrideLoadResult

    data class Missing(
        val enabled: Boolean,
    ) : InternalHelpReplyOverrideLoadResult

    data class Invalid(
        val enabled: Boolean,
        val reason: InternalHelpReplyOverrideInvalidReason,
    ) : InternalHelpReplyOverrideLoadResult

    data object Unavailable : InternalHelpReplyOverrideLoadResult
}
