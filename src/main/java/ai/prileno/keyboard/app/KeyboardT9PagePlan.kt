/*
 * Describes the three-by-three T9 key grid and maps a letter back to its digit key by scanning
 * that grid.
 */
package ai.prileno.keyboard.app

internal object KeyboardT9PagePlan {
    const val COLUMN_COUNT = 3
    const val SEPARATOR_INPUT = '\''

    internal sealed interface Key {
        data class Digit(
            val digit: Char,
            val letters: String,
        ) : Key

        data object NumberPage : Key

        data object Separator : Key
    }

    /**
     * Separator takes the top-left cell, so no key carries digit 1; each row is COLUMN_COUNT keys
     * wide.
     */
    val gridRows: List<List<Key>> =
        listOf(
            listOf(Key.Separator, Key.Digit('2', "ABC"), Key.Digit('3', "DEF")),
            listOf(Key.Digit('4', "GHI"), Key.Digit('5', "JKL"), Key.Digit('6', "MNO")),
            listOf(Key.Digit('7', "PQRS"), Key.Digit('8', "TUV"), Key.Digit('9', "WXYZ")),
        )

    /**
     * Matching ignores case: 'k' becomes 'K', which is found in "JKL", so the result is '5'. A
     * character in no key's letters returns null.
     */
    fun digitForLetter(letter: Char): Char? {
        return gridRows
            .flatten()
            .filterIsInstance<Key.Digit>()
            .firstOrNull { letter.uppercaseChar() in it.letters }
            ?.digit
    }
}
