/*
 * Builds a scripted Help Reply frame stream from fixed reply texts rather than from a server
 * response. frames checks its inputs, then emits a Ready frame. In single mode it next emits one
 * Delta frame per typewriter chunk of the only reply. It ends with a Final frame that lists every
 * candidate, with the first as primary. Attempt ids carry a fixed prefix so that isAttemptId can
 * recognise them later.
 */
package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.core.HelpReplyCandidate
import ai.prileno.keyboard.core.HelpReplyDelta
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.OnboardingFixtureHelpReply

internal object InternalHelpReplyLocalResult {
    const val SCHEMA_VERSION = 1

    fun isAttemptId(attemptId: String): Boolean = attemptId.startsWith(ATTEMPT_ID_PREFIX)

    fun frames(
        templateId: String,
        replyCountMode: String,
        revisionId: String,
        startIndex: Int,
        replies: List<String>
    ): List<HelpReplyServerFrame> {
        require(templateId.isNotBlank())
        require(revisionId.isNotBlank())
        require(startIndex >= 0)
        // The mode fixes the reply count: single needs one reply and multiple needs three. Any
        // other mode throws IllegalStateException.
        val expectedCount = when (replyCountMode) {
            "single" -> 1
            "multiple" -> 3
            else -> error("Unsupported internal Help Reply mode")
        }
        require(replies.size == expectedCount)
        replies.forEach { reply -> require(reply.isNotBlank()) }
        // For revision r7 and startIndex 2, the attempt id ends in r7-2, and three candidate ids
        // end in r7-2-candidate, r7-3-candidate and r7-4-candidate.
        val attemptId = "$ATTEMPT_ID_PREFIX$revisionId-$startIndex"
        val candidates = replies.mapIndexed { index, reply ->
            HelpReplyCandidate(
                id = "$ATTEMPT_ID_PREFIX$revisionId-${startIndex + index}-candidate",
                content = reply
            )
        }
        return buildList {
            add(
                HelpReplyServerFrame.Ready(
                    attemptId,
                    templateId,
                    SCHEMA_VERSION,
                    null,
                    MODEL
                )
            )
            // Multiple mode sends no deltas, so its replies appear only in the Final frame.
            if (replyCountMode == "single") {
                val candidate = candidates.single()
                OnboardingFixtureHelpReply.typewriterChunks(candidate.content).forEach { fragment ->
                    add(HelpReplyServerFrame.Delta(listOf(HelpReplyDelta(candidate.id, fragment))))
                }
            }
            add(
                HelpReplyServerFrame.Final(
                    attemptId = attemptId,
                    candidates = candidates,
                    primaryCandidateId = candidates.first().id
                )
            )
        }
    }

    const val ATTEMPT_ID_PREFIX = "internal-help-reply-override-"
    const val MODEL = "internal_help_reply_override"
}
