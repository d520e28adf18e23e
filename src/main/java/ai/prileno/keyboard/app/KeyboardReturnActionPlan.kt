/*
 * Chooses the return key's behavior from the input mode, the composition state and the editor
 * action code, checking the rules in priority order.
 */
package ai.prileno.keyboard.app

import android.view.inputmethod.EditorInfo

internal object KeyboardReturnActionPlan {
    fun action(
        mode: KeyboardInputMode,
        hasComposition: Boolean,
        editorAction: Int,
    ): KeyboardReturnAction = when {
        // A Pinyin composition outranks any editor action; even with IME_ACTION_SEARCH, the
        // composition is still committed.
        mode == KeyboardInputMode.Pinyin && hasComposition -> KeyboardReturnAction.CommitComposition
        editorAction != EditorInfo.IME_ACTION_NONE &&
            editorAction != EditorInfo.IME_ACTION_UNSPECIFIED -> KeyboardReturnAction.PerformEditorAction
        else -> KeyboardReturnAction.InsertLineBreak
    }
}
