/*
 * Holds an immutable snapshot of a split-send preview, where only source and segments are
 * required. Updates such as cancellation produce new copies, as
 * SplitSendGesturePlan.updateCancellation does.
 */
package ai.prileno.keyboard.app

data class SplitSendPreviewState(
    val source: SplitSendPreviewSource,
    val segments: List<String>,
    val isCancelling: Boolean = false,
    val originalText: String = "",
    val mode: SplitSendPreviewMode = SplitSendPreviewMode.SplitSend,
    val candidateIds: List<String> = emptyList(),
    val attemptId: String? = null,
    val candidateIndex: Int? = null,
    val isRegenerating: Boolean = false,
    val animationId: Long = 0L,
    val usesPresetReplyTypewriter: Boolean = false,
)
