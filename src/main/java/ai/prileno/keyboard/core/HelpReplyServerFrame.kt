/*
 * Models the four frames a Help Reply server sends; sealing lets an exhaustive when cover Ready,
 * Delta, Final and Error.
 */
package ai.prileno.keyboard.core

sealed class HelpReplyServerFrame {
    data class Ready(
        val attemptId: String,
        val templateId: String,
        val schemaVersion: Int,
        val provider: String?,
        val model: String?,
    ) : HelpReplyServerFrame()

    data class Delta(
        val deltas: List<HelpReplyDelta>,
    ) : HelpReplyServerFrame()

    data class Final(
        val attemptId: String,
        val candidates: List<HelpReplyCandidate>,
        val primaryCandidateId: String,
    ) : HelpReplyServerFrame()

    /**
     * Unlike Ready and Final, attemptId may be null here, so an error can carry no attempt.
     */
    data class Error(
        val attemptId: String?,
        val code: String,
        val message: String,
        val retryable: Boolean,
    ) : HelpReplyServerFrame()
}
