/*
 * Builds test tags; letter() lowercases, so 'A' and 'a' both give "keyboard.letter.a".
 */
package ai.prileno.keyboard.app

object KeyboardKeyTags {
    const val SHIFT = "keyboard.shift"
    fun letter(letter: Char): String = "keyboard.letter.${letter.lowercaseChar()}"
}
