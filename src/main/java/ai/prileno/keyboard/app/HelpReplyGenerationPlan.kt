/*
 * Builds generation UI states. It makes a running state at start and a stopped state carrying an
 * info or error toast. While streaming, each delta is appended to the candidate with a matching
 * id, or a new candidate is created for an unknown id. Every call returns a new state value rather
 * than changing the old one.
 */
package ai.prileno.keyboard.app

object HelpReplyGenerationPlan {
    const val INSUFFICIENT_CREDITS = "INSUFFICIENT_CREDITS"

    fun requiresMembership(code: String): Boolean = code == INSUFFICIENT_CREDITS

    fun started(): HelpReplyGenerationUiState = HelpReplyGenerationUiState(isGenerating = true)

    fun notice(message: String, error: Boolean): HelpReplyGenerationUiState = HelpReplyGenerationUiState(
        isGenerating = false,
        toast = HelpReplyKeyboardToast(
            message = message,
            style = if (error) HelpReplyToastStyle.Error else HelpReplyToastStyle.Info,
        ),
    )

    /**
     * A blank message is swapped for a fixed failure text, and the toast always uses the error
     * style.
     */
    fun error(message: String): HelpReplyGenerationUiState = notice(
        message = message.ifBlank { "帮回生成失败。" },
        error = true,
    )

    fun applyDelta(
        state: HelpReplyGenerationUiState,
        candidateId: String,
        contentDelta: String,
    ): HelpReplyGenerationUiState {
        // A blank id or an empty delta returns the state unchanged, so no nameless or empty
        // candidate is ever added.
        if (candidateId.isBlank() || contentDelta.isEmpty()) {
            return state
        }

        val candidates = state.streamingCandidates
        val index = candidates.indexOfFirst { it.id == candidateId }
        // For a known id the text grows in place, e.g. "Hi" plus " there" gives "Hi there". For an
        // unknown id the new candidate goes to the end, keeping arrival order.
        val updated = if (index >= 0) {
            candidates.mapIndexed { candidateIndex, candidate ->
                if (candidateIndex == index) {
                    candidate.copy(text = candidate.text + contentDelta)
                } else {
                    candidate
                }
            }
        } else {
            candidates + HelpReplyStreamingCandidate(
                id = candidateId,
                text = contentDelta,
            )
        }

        // Any accepted delta marks generation as running again and clears a pending toast.
        return state.copy(
            isGenerating = true,
            streamingCandidates = updated,
            toast = null,
        )
    }
}
