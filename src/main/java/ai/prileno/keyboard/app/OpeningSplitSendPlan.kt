/*
 * Checks whether a chosen opening line can be split and sent, and returns either a preview state
 * or a user-facing message. The checks run in order and stop at the first failure.
 */
package ai.prileno.keyboard.app

import android.view.inputmethod.EditorInfo

object OpeningSplitSendPlan {
    fun start(
        selectedCandidateText: String?,
        insertedText: String?,
        splitSourceText: String?,
        editorAction: Int,
        hostText: String?,
    ): OpeningSplitSendStartResult {
        // Only editors whose action is Send are supported.
        if (editorAction != EditorInfo.IME_ACTION_SEND) {
            return OpeningSplitSendStartResult(null, "当前输入框不支持分句发送")
        }
        val selected = selectedCandidateText?.takeIf { it.isNotBlank() }
            ?: return OpeningSplitSendStartResult(null, "先选择一句开场白")
        val text = insertedText?.takeIf { it.isNotBlank() }
            ?: return OpeningSplitSendStartResult(null, "先选择一句开场白")
        // A null hostText makes endsWith yield null, which fails this check. The inserted text
        // must still sit at the end of the host field.
        if (hostText?.endsWith(text) != true) {
            return OpeningSplitSendStartResult(null, "聊天框变了，请重新选择")
        }
        // Segments are split from the inserted text, with splitSourceText used as the source when
        // present and the selected candidate otherwise.
        val segments = SplitSendPreviewPolicy.segments(
            text,
            splitSourceText ?: selected,
        )
        return if (!SplitSendPreviewPolicy.canPreview(segments)) {
            OpeningSplitSendStartResult(null, "没有可发送内容")
        } else {
            OpeningSplitSendStartResult(
                state = SplitSendPreviewState(
                    SplitSendPreviewSource.ScreenshotOpening,
                    segments,
                    false,
                    text,
                ),
                message = null,
            )
        }
    }
}
