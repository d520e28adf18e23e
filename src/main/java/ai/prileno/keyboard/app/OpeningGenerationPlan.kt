/*
 * Builds opening-generation UI states: a generating state, streaming previews capped at four
 * candidates, and an error state that offers membership. requiresMembership matches only the
 * insufficient-credits code.
 */
package ai.prileno.keyboard.app

object OpeningGenerationPlan {
    const val INSUFFICIENT_CREDITS = "INSUFFICIENT_CREDITS"

    private const val STREAMING_PREVIEW_SLOT_COUNT = 4

    fun requiresMembership(code: String): Boolean = code == INSUFFICIENT_CREDITS

    fun started(): OpeningGenerationUiState = OpeningGenerationUiState(
        isGenerating = true,
    )

    fun withStreamingSnapshot(state: OpeningGenerationUiState, candidates: List<String>): OpeningGenerationUiState {
        // An empty streaming update returns the previous state, so previews already shown stay
        // visible.
        if (candidates.isEmpty()) return state
        return state.copy(
            isGenerating = true,
            streamingCandidates = candidates.take(STREAMING_PREVIEW_SLOT_COUNT),
            noticeMessage = null,
            noticeIsError = false,
            canOpenMembership = false,
        )
    }

    /**
     * Always yields four rows and pads with empty strings; for example, two streamed candidates a
     * and b give a, b, "", "".
     */
    fun streamingPreviewRows(state: OpeningGenerationUiState): List<String> =
        (0 until STREAMING_PREVIEW_SLOT_COUNT).map { index ->
            state.streamingCandidates.getOrNull(index).orEmpty()
        }

    fun error(message: String): OpeningGenerationUiState = OpeningGenerationUiState(
        noticeMessage = message.ifBlank { "开场白生成失败。" },
        noticeIsError = true,
        canOpenMembership = true,
    )
}
