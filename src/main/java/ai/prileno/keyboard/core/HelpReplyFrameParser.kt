/*
 * Decodes one server frame of the help-reply exchange into a HelpReplyServerFrame chosen by its
 * type field: ready carries attempt and model metadata, delta carries per-candidate text
 * fragments, final carries all candidates plus a primary one, and error carries a failure code and
 * message. Unknown types are rejected with IllegalArgumentException.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object HelpReplyFrameParser {
    fun parse(raw: String): HelpReplyServerFrame {
        val root = agentJson.parseToJsonElement(raw).jsonObject
        // Missing optional fields get defaults: schemaVersion becomes 1, and an error frame gets a
        // generic code and message with retryable set to true.
        return when (root.requiredString("type")) {
            "ready" -> HelpReplyServerFrame.Ready(
                attemptId = root.requiredString("attemptId"),
                templateId = root.requiredString("templateId"),
                schemaVersion = root.int("schemaVersion") ?: 1,
                provider = root.string("provider"),
                model = root.string("model"),
            )
            "delta" -> HelpReplyServerFrame.Delta(
                root.array("deltas")
                    ?.mapNotNull { delta ->
                        val obj = delta as? JsonObject ?: return@mapNotNull null
                        // Deltas that are not objects, lack a candidateId or have a blank one are
                        // skipped, so one bad entry does not fail the whole frame; a missing
                        // contentDelta becomes an empty fragment.
                        val candidateId = obj.string("candidateId") ?: return@mapNotNull null
                        HelpReplyDelta(
                            candidateId = candidateId.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                            contentDelta = obj.string("contentDelta").orEmpty(),
                        )
                    }
                    .orEmpty(),
            )
            "final" -> {
                val result = root.obj("result") ?: throw IllegalArgumentException("missing result")
                val candidates = result.array("candidates")
                    ?.mapNotNull { candidate ->
                        val obj = candidate as? JsonObject ?: return@mapNotNull null
                        HelpReplyCandidate(
                            id = obj.string("id") ?: return@mapNotNull null,
                            content = obj.string("content").orEmpty(),
                        )
                    }
                    .orEmpty()
                val primaryCandidateId = result.requiredString("primaryCandidateId")
                // A final frame is accepted only if the primary id matches a surviving candidate,
                // e.g. primary "b" with candidates ["a"] throws IllegalArgumentException; entries
                // without an id were already dropped above.
                require(candidates.any { it.id == primaryCandidateId }) { "primary candidate missing" }
                HelpReplyServerFrame.Final(
                    attemptId = root.requiredString("attemptId"),
                    candidates = candidates,
                    primaryCandidateId = primaryCandidateId,
                )
            }
            "error" -> HelpReplyServerFrame.Error(
                attemptId = root.string("attemptId"),
                code = root.string("code") ?: "HELP_REPLY_FAILED",
                message = root.string("message") ?: "帮回生成失败。",
                retryable = root.bool("retryable") ?: true,
            )
            else -> throw IllegalArgumentException("unknown frame type")
        }
    }
}
