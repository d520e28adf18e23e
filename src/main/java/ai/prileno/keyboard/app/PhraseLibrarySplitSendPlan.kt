/*
 * Decides whether a phrase can start split-send and, if it can, builds the preview state from the
 * phrase text split into segments.
 */
package ai.prileno.keyboard.app

import android.view.inputmethod.EditorInfo

internal object PhraseLibrarySplitSendPlan {
    /**
     * Checks run in order and the first failure wins. Every result has exactly one of state or
     * message non-null.
     */
    fun start(itemText: String, editorAction: Int, hostText: String): PhraseSplitSendStartResult {
        // Text made only of whitespace counts as empty, so it fails here before the editor action
        // is checked.
        if (itemText.trim().isEmpty()) return PhraseSplitSendStartResult(state = null, message = "这条话术没有内容")
        // Only IME_ACTION_SEND qualifies, so an editor whose action is IME_ACTION_DONE is
        // rejected.
        if (editorAction != EditorInfo.IME_ACTION_SEND) return PhraseSplitSendStartResult(state = null, message = "当前输入框不支持分句发送")
        // Host text made only of whitespace counts as empty and passes.
        if (hostText.trim().isNotEmpty()) return PhraseSplitSendStartResult(state = null, message = "聊天框已有内容，请先清空再分句发送")
        val segments = SplitSendPreviewPolicy.segments(itemText, itemText)
        if (!SplitSendPreviewPolicy.canPreview(segments)) return PhraseSplitSendStartResult(state = null, message = "没有可发送内容")
        return PhraseSplitSendStartResult(
            state = SplitSendPreviewState(
                source = SplitSendPreviewSource.PhraseLibrary,
                segments = segments,
            ),
            message = null
        )
    }
}
