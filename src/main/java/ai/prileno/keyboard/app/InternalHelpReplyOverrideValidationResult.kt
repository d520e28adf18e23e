/*
 * Outcome of checking reply overrides: either the normalized reply list, or an invalid reason with
 * an optional index of the offending reply.
 */
package ai.prileno.keyboard.app

/**
 * replyOverrides 校验结果（纯契约，禁 Android 依赖）。
 */
sealed interface InternalHelpReplyOverrideValidationResult {
    data class Valid(val normalizedReplies: List<String>) :
        InternalHelpReplyOverrideValidationResult

    data class Invalid(
        val reason: InternalHelpReplyOverrideInvalidReason,
        val replyIndex: Int? = null,
    ) : InternalHelpReplyOverrideValidationResult
}
