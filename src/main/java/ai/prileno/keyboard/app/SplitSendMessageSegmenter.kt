/*
 * Splits text into trimmed, non-empty segments at Chinese and ASCII punctuation. Commas, full
 * stops and semicolons are dropped, while runs of exclamation and question marks stay at the end
 * of their segment. A dot between two ASCII letters or digits, as in 3.5, counts as content.
 */
package ai.prileno.keyboard.app

object SplitSendMessageSegmenter {
    fun segments(text: String): List<String> {
        val output = mutableListOf<String>()
        val current = StringBuilder()
        val source = text.toList()
        var index = 0
        while (index < source.size) {
            val character = source[index]
            // Trace of "Hi!! ok, bye.": "Hi!!" keeps both marks, "ok" drops its comma, and "bye"
            // drops its final dot, since a dot at the last index is always a boundary.
            if (isBoundary(character, index, source)) {
                if (shouldKeepBoundary(character)) {
                    current.append(character)
                    index++
                    while (index < source.size && shouldKeepBoundary(source[index])) {
                        current.append(source[index])
                        index++
                    }
                } else {
                    index++
                }
                appendCurrent(current, output)
                continue
            }
            current.append(character)
            index++
        }
        appendCurrent(current, output)
        return output
    }

    private fun appendCurrent(current: StringBuilder, segments: MutableList<String>) {
        // Trimming and the empty check discard whitespace-only pieces and the empty piece left
        // between back-to-back separators such as ",,".
        val value = current.toString().trim()
        if (value.isNotEmpty()) segments += value
        current.clear()
    }

    private fun isBoundary(
        character: Char,
        index: Int,
        characters: List<Char>,
    ): Boolean = when (character) {
        '，', ',', '。', '；', ';', '！', '!', '？', '?' -> true
        '.' -> !isAsciiContentDot(index, characters)
        else -> false
    }

    /**
     * A dot at the first or last index is never content, because it lacks a neighbour on one side.
     */
    private fun isAsciiContentDot(index: Int, characters: List<Char>): Boolean =
        index > 0 &&
            index < characters.lastIndex &&
            characters[index - 1].isAsciiLetterOrDigit() &&
            characters[index + 1].isAsciiLetterOrDigit()

    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in '0'..'9' || this in 'A'..'Z' || this in 'a'..'z'

    private fun shouldKeepBoundary(character: Char): Boolean =
        character == '！' || character == '!' || character == '？' || character == '?'
}
