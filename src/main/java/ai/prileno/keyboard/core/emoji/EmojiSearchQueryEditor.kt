/*
 * apply turns one intent into a new query and state and leaves its inputs unchanged. Letters take
 * their case from the state, literals and spaces are appended as they are, shift and page switches
 * change only the state, and backspace trims the query through dropLastGrapheme. dropLastGrapheme
 * walks back from the end, checking in turn for CRLF, regional indicator runs, trailing extensions
 * and ZWJ chains. Callers must pass the returned state into the next call, or the shift double-tap
 * timing and the one-shot consumption are lost.
 */
package ai.prileno.keyboard.core.emoji

import java.util.Locale

/**
 * Declarative search-query editor. It applies query intents to the query text and the keyboard
 * state.
 */
object EmojiSearchQueryEditor {
    fun apply(
        intent: EmojiSearchQueryIntent,
        query: String,
        state: EmojiSearchKeyboardState
    ): EmojiSearchQueryEditResult = when (intent) {
        is EmojiSearchQueryIntent.Letter -> {
            // Locale.ROOT keeps the case mapping independent of the device locale. In the Shifted
            // state, "a" commits "A" and the state drops to Off; CapsLocked keeps upper case for
            // later letters.
            val committed = if (state.usesUppercase) {
                intent.value.uppercase(Locale.ROOT)
            } else {
                intent.value.lowercase(Locale.ROOT)
            }
            EmojiSearchQueryEditResult(query + committed, state.shiftConsumedAfterLetter())
        }
        is EmojiSearchQueryIntent.Literal -> EmojiSearchQueryEditResult(query + intent.value, state)
        EmojiSearchQueryIntent.Space -> EmojiSearchQueryEditResult(query + " ", state)
        // Space and backspace leave shift as it is, and backspace on an empty query returns it
        // unchanged.
        EmojiSearchQueryIntent.Backspace -> EmojiSearchQueryEditResult(dropLastGrapheme(query), state)
        is EmojiSearchQueryIntent.Shift -> EmojiSearchQueryEditResult(
            query,
            state.shiftTapped(intent.nowMillis)
        )
        is EmojiSearchQueryIntent.SwitchPage -> EmojiSearchQueryEditResult(query, state.withPage(intent.page))
    }

    /**
     * Removes one user-perceived character from the tail without splitting emoji modifiers, ZWJ
     * sequences, variation selectors, combining marks, or CRLF. It works on Unicode scalars, not
     * UTF-16 units.
     */
    private fun dropLastGrapheme(value: String): String {
        if (value.isEmpty()) {
            return value
        }

        val last = Character.codePointBefore(value, value.length)
        var start = value.length

        // A CRLF pair counts as one character, so "a\r\n" becomes "a"; a lone line feed falls
        // through and is removed as an ordinary base.
        if (last == LINE_FEED) {
            val previous = previousCodePoint(value, start)
            if (previous == CARRIAGE_RETURN) {
                start = previousCodePointStart(value, start)
                start = previousCodePointStart(value, start)
                return value.substring(0, start)
            }
        }

        if (isRegionalIndicator(last)) {
            var runStart = start
            var indicatorCount = 0
            // The whole run of indicators ending at the tail is counted, so pairing is judged from
            // where the run starts: four indicators drop two, three drop only the last.
            while (runStart > 0 && isRegionalIndicator(Character.codePointBefore(value, runStart))) {
                runStart = previousCodePointStart(value, runStart)
                indicatorCount += 1
            }
            // An even run ends in a complete flag pair; an odd run ends in a lone indicator.
            val dropCount = if (indicatorCount % 2 == 0) 2 else 1
            repeat(dropCount) {
                start = previousCodePointStart(value, start)
            }
            return value.substring(0, start)
        }

        // Trailing extensions are skipped first and then their base, so "e" plus U+0301, or an
        // emoji with a skin-tone modifier, goes in one press; a query made only of extensions is
        // emptied.
        start = consumeExtensionsBackward(value, start)
        if (start > 0) {
            start = previousCodePointStart(value, start)
        }

        // Each ZWJ before start pulls in the element before it along with its extensions, so a
        // sequence of three emoji joined by two ZWJs is removed whole, whatever the bases are.
        while (start > 0 && Character.codePointBefore(value, start) == ZERO_WIDTH_JOINER) {
            start = previousCodePointStart(value, start)
            start = consumeExtensionsBackward(value, start)
            if (start > 0) {
                start = previousCodePointStart(value, start)
            }
        }

        return value.substring(0, start)
    }

    /**
     * Returns the start of the run of extension code points that ends at end, or end itself if
     * that run is empty.
     */
    private fun consumeExtensionsBackward(value: String, end: Int): Int {
        var index = end
        while (index > 0 && isGraphemeExtension(Character.codePointBefore(value, index))) {
            index = previousCodePointStart(value, index)
        }
        return index
    }

    /**
     * Returns the code point before the one that ends at end, or null when that one starts the
     * string.
     */
    private fun previousCodePoint(value: String, end: Int): Int? {
        val codePointStart = previousCodePointStart(value, end)
        return if (codePointStart > 0) Character.codePointBefore(value, codePointStart) else null
    }

    /**
     * Steps back two chars for a surrogate pair and one otherwise; end must be above zero, and
     * each caller checks that first.
     */
    private fun previousCodePointStart(value: String, end: Int): Int {
        return end - Character.charCount(Character.codePointBefore(value, end))
    }

    /**
     * Covers the three Unicode mark categories plus the listed ranges; ZWJ is not among them and
     * is handled by the join loop instead.
     */
    private fun isGraphemeExtension(codePoint: Int): Boolean {
        val type = Character.getType(codePoint)
        return type == Character.COMBINING_SPACING_MARK.toInt() ||
            type == Character.ENCLOSING_MARK.toInt() ||
            type == Character.NON_SPACING_MARK.toInt() ||
            codePoint == ZERO_WIDTH_NON_JOINER ||
            codePoint in VARIATION_SELECTOR_START..VARIATION_SELECTOR_END ||
            codePoint in SUPPLEMENTARY_VARIATION_SELECTOR_START..SUPPLEMENTARY_VARIATION_SELECTOR_END ||
            codePoint in EMOJI_MODIFIER_START..EMOJI_MODIFIER_END ||
            codePoint in EMOJI_TAG_START..EMOJI_TAG_END
    }

    private fun isRegionalIndicator(codePoint: Int): Boolean = codePoint in REGIONAL_INDICATOR_START..REGIONAL_INDICATOR_END

    private const val LINE_FEED = '\n'.code
    private const val CARRIAGE_RETURN = '\r'.code
    private const val ZERO_WIDTH_NON_JOINER = 0x200C
    private const val ZERO_WIDTH_JOINER = 0x200D
    private const val VARIATION_SELECTOR_START = 0xFE00
    private const val VARIATION_SELECTOR_END = 0xFE0F
    private const val SUPPLEMENTARY_VARIATION_SELECTOR_START = 0xE0100
    private const val SUPPLEMENTARY_VARIATION_SELECTOR_END = 0xE01EF
    private const val EMOJI_MODIFIER_START = 0x1F3FB
    private const val EMOJI_MODIFIER_END = 0x1F3FF
    private const val EMOJI_TAG_START = 0xE0020
    private const val EMOJI_TAG_END = 0xE007F
    /**
     * These 26 code points are the letter indicators that pair up into flags.
     */
    private const val REGIONAL_INDICATOR_START = 0x1F1E6
    private const val REGIONAL_INDICATOR_END = 0x1F1FF
}
