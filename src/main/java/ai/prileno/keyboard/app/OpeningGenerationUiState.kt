/*
 * UI state for opening generation: progress, streamed candidates and an optional notice.
 */
package ai.prileno.keyboard.app

data class OpeningGenerationUiState(
    val isGenerating: Boolean = false,
    val streamingCandidates: List<String> = emptyList(),
    val noticeMessage: String? = null,
    val noticeIsError: Boolean = false,
    val canOpenMembership: Boolean = false,
)
