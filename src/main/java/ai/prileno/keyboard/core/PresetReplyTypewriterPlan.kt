/*
 * Times a typewriter reveal at 15 characters per second and splits text into user-perceived
 * characters with a simplified grapheme scan. graphemeChunks walks the text code point by code
 * point. It keeps CR LF, a pair of regional indicators, trailing marks and modifiers, and
 * zero-width-joiner sequences together in one chunk.
 */
package ai.prileno.keyboard.core

/** Typewriter reveal timing and grapheme chunking for preset replies. */
object PresetReplyTypewriterPlan {
    const val CHARACTERS_PER_SECOND: Long = 15L

    fun revealOffsetMillis(characterPosition: Int): Long {
        if (characterPosition <= 1) {
            return 0L
        }
        // This is the ceiling of (position-1)*1000/15. Position 2 gives 1014/15 = 67 ms, and
        // position 16 gives 15014/15 = 1000 ms.
        return ((characterPosition - 1L) * 1_000L + CHARACTERS_PER_SECOND - 1L) / CHARACTERS_PER_SECOND
    }

    fun graphemeChunks(text: String): List<String> {
        if (text.isEmpty()) {
            return emptyList()
        }
        val chunks = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            var end = index + Character.charCount(codePoint)
            if (codePoint == CARRIAGE_RETURN && end < text.length && text.codePointAt(end) == LINE_FEED) {
                end += Character.charCount(LINE_FEED)
            } else if (isRegionalIndicator(codePoint) && end < text.length) {
                val next = text.codePointAt(end)
                if (isRegionalIndicator(next)) {
                    end += Character.charCount(next)
                }
            }
            end = consumeExtensions(text, end)
            // After each joiner, the next code point is taken whatever it is, followed by its
            // extensions. A joiner at the very end of the text stays in the current chunk.
            while (end < text.length && text.codePointAt(end) == ZERO_WIDTH_JOINER) {
                end += Character.charCount(ZERO_WIDTH_JOINER)
                if (end >= text.length) {
                    break
                }
                end = consumeExtensions(text, end + Character.charCount(text.codePointAt(end)))
            }
            chunks.add(text.substring(index, end))
            index = end
        }
        return chunks
    }

    /**
     * Empty text gives 0.
     */
    fun graphemeCount(text: String): Int = graphemeChunks(text).size

    private fun consumeExtensions(
        text: String,
        initialIndex: Int,
    ): Int {
        var index = initialIndex
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            if (!isGraphemeExtension(codePoint)) {
                break
            }
            index += Character.charCount(codePoint)
        }
        return index
    }

    /**
     * Covers Unicode mark categories Mn, Mc and Me, plus variation selectors, supplementary
     * variation selectors, emoji skin-tone modifiers and tag characters.
     */
    private fun isGraphemeExtension(codePoint: Int): Boolean =
        Character.getType(codePoint).let { type ->
            type == Character.NON_SPACING_MARK.toInt() ||
                type == Character.COMBINING_SPACING_MARK.toInt() ||
                type == Character.ENCLOSING_MARK.toInt()
        } ||
            codePoint in 0xFE00..0xFE0F ||
            codePoint in 0xE0100..0xE01EF ||
            codePoint in 0x1F3FB..0x1F3FF ||
            codePoint in 0xE0020..0xE007F

    private const val LINE_FEED = 0x000A

    private const val CARRIAGE_RETURN = 0x000D

    private const val ZERO_WIDTH_JOINER = 0x200D

    private fun isRegionalIndicator(codePoint: Int): Boolean =
        codePoint in 0x1F1E6..0x1F1FF
}
