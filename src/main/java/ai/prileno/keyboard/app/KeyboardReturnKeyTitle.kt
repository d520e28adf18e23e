/*
 * Picks a Chinese return-key caption from the action bits of imeOptions; bits outside
 * IME_MASK_ACTION are ignored.
 */
package ai.prileno.keyboard.app

import android.view.inputmethod.EditorInfo

object KeyboardReturnKeyTitle {
    /**
     * Any action not listed here, including NONE and UNSPECIFIED, falls back to the line-break
     * caption.
     */
    fun fromImeOptions(imeOptions: Int): String = when (imeOptions and EditorInfo.IME_MASK_ACTION) {
        EditorInfo.IME_ACTION_GO -> "前往"
        EditorInfo.IME_ACTION_SEARCH -> "搜索"
        EditorInfo.IME_ACTION_SEND -> "发送"
        EditorInfo.IME_ACTION_NEXT -> "下一项"
        EditorInfo.IME_ACTION_DONE -> "完成"
        EditorInfo.IME_ACTION_PREVIOUS -> "上一项"
        else -> "换行"
    }

    /**
     * This separate caption is never produced by fromImeOptions.
     */
    const val T9_COMPOSING: String = "确定"
}
