/*
 * Checks a finished help reply against the host editor before it builds a split-send preview
 * state. The checks run in order: the editor action must be send, the text must not be blank, the
 * host text must end with the reply, and segmentation must yield something previewable. The first
 * check that fails returns a null state with a message for the user.
 */
package ai.prileno.keyboard.app

import android.view.inputmethod.EditorInfo

object HelpReplySplitSendPlan {
    fun start(
        insertedText: String?,
        splitSourceText: String?,
        attemptId: String?,
        candidateId: String?,
        candidateIndex: Int?,
        editorAction: Int,
        hostText: String?,
    ): HelpReplySplitSendStartResult {
        val finalText = insertedText
        if (editorAction != EditorInfo.IME_ACTION_SEND) {
            return HelpReplySplitSendStartResult(state = null, message = "当前输入框不支持分句发送")
        }
        if (finalText.isNullOrBlank()) {
            return HelpReplySplitSendStartResult(state = null, message = "先生成一句回复")
        }
        // A null host text also fails, so a reply that was edited or is no longer at the end of
        // the field is rejected.
        if (hostText?.endsWith(finalText) != true) {
            return HelpReplySplitSendStartResult(state = null, message = "聊天框变了，请重新生成")
        }
        val segments = SplitSendPreviewPolicy.segments(finalText, splitSourceText ?: finalText)
        if (!SplitSendPreviewPolicy.canPreview(segments)) {
            return HelpReplySplitSendStartResult(state = null, message = "没有可发送内容")
        }
        return HelpReplySplitSendStartResult(
            state = SplitSendPreviewState(
                source = SplitSendPreviewSource.HelpReply,
                segments = segments,
                originalText = finalText,
                candidateIds = listOfNotNull(candidateId?.takeIf { it.isNotBlank() }),
                attemptId = attemptId?.takeIf { it.isNotBlank() },
                candidateIndex = candidateIndex,
            ),
            message = null,
        )
    }
}
