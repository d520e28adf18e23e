/*
 * Decides whether multiple reply choices can be offered, and turns final candidates into a
 * reply-choice preview. Ids and contents are trimmed, and candidates with a blank id or blank
 * content are dropped. Each remaining candidate becomes one segment, with its id kept at the same
 * index in candidateIds.
 */
package ai.prileno.keyboard.app

object HelpReplyMultipleChoicePlan {
    const val SINGLE = "single"
    const val MULTIPLE = "multiple"

    /**
     * True only when the flag is set and the "multiple" mode is listed; SINGLE is never checked
     * here.
     */
    fun supportsMultipleReplyChoice(
        supportsMultipleReplies: Boolean,
        supportedReplyCountModes: List<String>,
    ): Boolean = supportsMultipleReplies && MULTIPLE in supportedReplyCountModes

    fun previewFromFinal(
        attemptId: String,
        candidates: List<HelpReplyChoiceCandidate>,
        previousAnimationId: Long,
        usesPresetReplyTypewriter: Boolean = false,
    ): SplitSendPreviewState? {
        val normalizedCandidates = candidates
            .map { candidate ->
                HelpReplyChoiceCandidate(
                    id = candidate.id.trim(),
                    content = candidate.content.trim(),
                )
            }
            .filter { it.id.isNotBlank() && it.content.isNotBlank() }

        // Returns null when nothing survives trimming, e.g. when every content is only whitespace.
        if (normalizedCandidates.isEmpty()) {
            return null
        }

        // The animation id is one more than the previous one, e.g. 4 becomes 5. originalText joins
        // the trimmed contents with newlines.
        return SplitSendPreviewState(
            source = SplitSendPreviewSource.HelpReply,
            segments = normalizedCandidates.map { it.content },
            originalText = normalizedCandidates.joinToString("\n") { it.content },
            mode = SplitSendPreviewMode.ReplyChoice,
            candidateIds = normalizedCandidates.map { it.id },
            attemptId = attemptId,
            animationId = previousAnimationId + 1L,
            usesPresetReplyTypewriter = usesPresetReplyTypewriter,
        )
    }
}
