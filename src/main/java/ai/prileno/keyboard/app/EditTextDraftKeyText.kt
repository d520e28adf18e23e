/*
 * Turns any value into text with toString, and null into empty text.
 */
package ai.prileno.keyboard.app

internal object EditTextDraftKeyText : (Any?) -> CharSequence {
    override fun invoke(value: Any?): CharSequence {
        return value?.toString().orEmpty()
    }
}
