/*
 * Returns the letter as a one-character string, uppercased only when usesUppercase is true.
 */
package ai.prileno.keyboard.app

object KeyboardLetterLabel {
    fun display(letter: Char, mode: KeyboardInputMode, usesUppercase: Boolean): String =
        if (usesUppercase) {
            letter.uppercaseChar().toString()
        } else {
            letter.lowercaseChar().toString()
        }
}
