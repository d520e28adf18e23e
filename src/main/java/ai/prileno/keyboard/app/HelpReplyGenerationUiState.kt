/*
 * Immutable generation state made of a running flag, streamed candidate texts in arrival order and
 * an optional toast. withDelta hands the work to HelpReplyGenerationPlan.applyDelta.
 */
package ai.prileno.keyboard.app

data class HelpReplyGenerationUiState(
    val isGenerating: Boolean = false,
    val streamingCandidates: List<HelpReplyStreamingCandidate> = emptyList(),
    val toast: HelpReplyKeyboardToast? = null,
) {
    fun withDelta(candidateId: String, contentDelta: String): HelpReplyGenerationUiState =
        HelpReplyGenerationPlan.applyDelta(
            state = this,
            candidateId = candidateId,
            contentDelta = contentDelta,
        )
}
