package ai.prileno.keyboard.rime.ime

internal object T9CompositionCode {
    const val SEPARATOR: Char = '\''

    // The nine-key layout, indexed by the letter's offset from 'a'.
    const val LETTER_TO_DIGIT: String =
        "22233344455566677778889999"

    val DIGITS: CharRange = '2'..'9'

    /**
     * Accepts only the digits 2 to 9 and the separator, so '0', '1' and letters do not match.
     */
    fun matches(value: Char): Boolean = value in DIGITS || value == SEPARATOR

    /** Whether the code contains any ASCII letter. */
    fun containsLetters(code: String): Boolean = code.any { it in 'a'..'z' || it in 'A'..'Z' }

    /**
     * Letters of either case become digits. The separator and any other character are dropped, so
     * the output can be shorter than the input.
     */
    fun toDigits(code: String): String = buildString(code.length) {
        code.forEach { character ->
            when (character) {
                in DIGITS -> append(character)
                in 'a'..'z' -> append(LETTER_TO_DIGIT[character - 'a'])
                in 'A'..'Z' -> append(LETTER_TO_DIGIT[character - 'A'])
            }
        }
    }
}
