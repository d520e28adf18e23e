/*
 * Clears the phone field's error whenever text arrives; the text value is ignored.
 */
package ai.prileno.keyboard.app

import android.widget.EditText

@Suppress("UNUSED_PARAMETER")
internal class MainActivityPhoneInputErrorClear(
    private val phoneInput: EditText,
) : (String) -> Unit {
    override fun invoke(text: String) {
        phoneInput.error = null
    }
}
