/*
 * Clears the edit field's shown error on each call; the passed text is ignored.
 */
package ai.prileno.keyboard.app

import android.widget.EditText

class CodeInputErrorClearer(private val editText: EditText) : (String) -> Unit {
    override fun invoke(text: String) {
        editText.error = null
    }
}
