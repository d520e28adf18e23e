/*
 * Both text and pinyin walk the input one code point at a time, and each code point first goes
 * through the shared fold of full-width ASCII and A–Z lower-casing. text keeps every other
 * character but turns each run of listed whitespace or ASCII punctuation into a single space.
 * pinyin keeps only a–z and 0–9 and writes every ü spelling as v. The object holds no mutable
 * state, so the same input always gives the same output.
 */
package ai.prileno.keyboard.core.emoji

/**
 * Shared normalization contract for V2 locale resources.
 *
 * Produces the normalized text form and the Pinyin form: full-width ASCII is folded to ASCII and
 * upper-case ASCII letters are lower-cased.
 */
object EmojiSearchNormalizationV2 {
    fun text(value: String): String {
        val builder = StringBuilder(value.length)
        var pendingSeparator = false
        value.codePoints().forEach { rawCodePoint ->
            val codePoint = foldFullwidthAsciiAndLowercase(rawCodePoint)
            if (codePoint in whiteSpaceCodePoints || isAsciiPunctuation(codePoint)) {
                // Leading separators owe nothing because the builder is still empty, and trailing
                // ones are never written because the space is added only before a later kept
                // character, so "  Hello,  World! " becomes "hello world".
                pendingSeparator = builder.isNotEmpty()
                return@forEach
            }
            if (pendingSeparator) {
                builder.append(' ')
            }
            builder.appendCodePoint(codePoint)
            pendingSeparator = false
        }
        return builder.toString()
    }

    fun pinyin(value: String): String {
        val codePoints = value.codePoints().toArray()
        val builder = StringBuilder(value.length)
        var index = 0
        while (index < codePoints.size) {
            val rawCodePoint = codePoints[index]
            val codePoint = foldFullwidthAsciiAndLowercase(rawCodePoint)
            // "u:" and "u" followed by a combining diaeresis both stand for ü, written as v.
            if (codePoint == 'u'.code && index + 1 < codePoints.size) {
                // The next code point is folded too, so a full-width colon also counts; both code
                // points are consumed, so "Nu:3" gives "nv3".
                val next = foldFullwidthAsciiAndLowercase(codePoints[index + 1])
                if (next == ':'.code || next == COMBINING_DIAERESIS) {
                    builder.append('v')
                    index += 2
                    continue
                }
            }
            when {
                rawCodePoint == LATIN_SMALL_U_DIAERESIS || rawCodePoint == LATIN_CAPITAL_U_DIAERESIS ->
                    builder.append('v')
                // Anything else is dropped, including spaces, tone-marked vowels and Han
                // characters.
                codePoint in 'a'.code..'z'.code || codePoint in '0'.code..'9'.code ->
                    builder.appendCodePoint(codePoint)
            }
            index += 1
        }
        return builder.toString()
    }

    private fun foldFullwidthAsciiAndLowercase(codePoint: Int): Int {
        // The full-width block U+FF01..U+FF5E sits 0xFEE0 above printable ASCII, so 'Ｚ' (U+FF3A)
        // becomes 'Z' (0x5A) and then 'z'.
        val folded = if (codePoint in '！'.code..'～'.code) codePoint - 0xFEE0 else codePoint
        return if (folded in 'A'.code..'Z'.code) folded + ASCII_CASE_OFFSET else folded
    }

    /**
     * The four ranges are exactly the printable ASCII characters that are neither letters, digits
     * nor space, so '-' and '_' also split words.
     */
    private fun isAsciiPunctuation(codePoint: Int): Boolean =
        codePoint in 0x21..0x2F ||
            codePoint in 0x3A..0x40 ||
            codePoint in 0x5B..0x60 ||
            codePoint in 0x7B..0x7E

    private const val ASCII_CASE_OFFSET: Int = 32
    private const val LATIN_CAPITAL_U_DIAERESIS: Int = 0xDC
    private const val LATIN_SMALL_U_DIAERESIS: Int = 0xFC
    private const val COMBINING_DIAERESIS: Int = 0x0308

    private val whiteSpaceCodePoints = buildSet {
        addAll(0x09..0x0D)
        add(0x20)
        add(0x85)
        add(0xA0)
        add(0x1680)
        addAll(0x2000..0x200A)
        add(0x2028)
        add(0x2029)
        add(0x202F)
        add(0x205F)
        add(0x3000)
    }
}
