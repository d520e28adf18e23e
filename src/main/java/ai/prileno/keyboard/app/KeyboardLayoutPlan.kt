/*
 * Computes keyboard height budgets, chooses the top slot and sizes the bottom-row keys from the
 * available width. bottomSafeAreaHeightDp produces the safe-area height that bottomChromeHeightDp
 * and overlayContentHeightDp take as input. The bottom-row builders share
 * standardCharacterKeyWidth and return maps whose iteration order is their insertion order. In
 * those rows, space absorbs whatever width is left.
 */
package ai.prileno.keyboard.app

internal object KeyboardLayoutPlan {
    /**
     * A zero or negative system-bar inset switches to the fallback token. Any positive inset is
     * clamped between the min and max tokens.
     */
    fun bottomSafeAreaHeightDp(systemBarsBottomDp: Int): Int =
        if (systemBarsBottomDp <= 0) KeyboardTokens.BOTTOM_SAFE_AREA_FALLBACK_DP else systemBarsBottomDp.coerceIn(KeyboardTokens.BOTTOM_SAFE_AREA_MIN_DP, KeyboardTokens.BOTTOM_SAFE_AREA_MAX_DP)

    fun bottomChromeHeightDp(bottomSafeAreaHeightDp: Int): Int = bottomSafeAreaHeightDp + KeyboardTokens.BOTTOM_RAIL_HEIGHT_DP

    /**
     * Subtracts the safe area plus the bottom rail from the visual height. The result is floored
     * at 0, so a short keyboard yields 0 rather than a negative height.
     */
    fun overlayContentHeightDp(visualHeightDp: Int, bottomSafeAreaHeightDp: Int): Int =
        (visualHeightDp - bottomChromeHeightDp(bottomSafeAreaHeightDp)).coerceAtLeast(0)

    /**
     * Branch order matters. A message always wins; next, Pinyin takes the strip only while
     * composing or showing candidates. HelpReply, Opening and Phrases always take the strip, and
     * every other case gets the function bar.
     */
    fun topSlot(
        mode: KeyboardInputMode,
        hasComposition: Boolean,
        hasCandidates: Boolean,
        hasMessage: Boolean,
    ): KeyboardTopSlot =
        when {
            hasMessage -> KeyboardTopSlot.CandidateStrip
            mode == KeyboardInputMode.Pinyin && (hasComposition || hasCandidates) -> KeyboardTopSlot.CandidateStrip
            mode == KeyboardInputMode.HelpReply ||
                mode == KeyboardInputMode.Opening ||
                mode == KeyboardInputMode.Phrases -> KeyboardTopSlot.CandidateStrip
            else -> KeyboardTopSlot.FunctionBar
        }

    /**
     * Removes a fixed 63 dp for gaps and insets, then splits the rest evenly over
     * STANDARD_KEY_COUNT keys. Any width of 63 dp or less yields 0.
     */
    fun standardCharacterKeyWidth(availableWidthDp: Float): Float {
        val rowGapsAndInsets = 63
        return ((availableWidthDp - rowGapsAndInsets) / KeyboardTokens.STANDARD_KEY_COUNT.toFloat()).coerceAtLeast(0f)
    }

    fun alphabetBottomRow(availableWidthDp: Float): Map<String, KeyboardKeyMetric> {
        val keyWidth = standardCharacterKeyWidth(availableWidthDp)
        val gapsAndInsets = 30
        // Space gets the remainder after a fixed 84, the comma and language keys, the return key
        // and 30 dp. It drops to 0 when these already fill the width.
        val spaceWidth = (availableWidthDp - (84 + keyWidth + keyWidth + KeyboardTokens.RETURN_KEY_WIDTH_DP + gapsAndInsets)).coerceAtLeast(0f)
        return linkedMapOf(
            "123" to KeyboardKeyMetric("123", KeyboardTokens.UTILITY_KEY_WIDTH_DP.toFloat()),
            "emoji" to KeyboardKeyMetric("emoji", KeyboardTokens.UTILITY_KEY_WIDTH_DP.toFloat()),
            "\uFF0C" to KeyboardKeyMetric("\uFF0C", keyWidth),
            "space" to KeyboardKeyMetric("space", spaceWidth),
            "language" to KeyboardKeyMetric("language", keyWidth),
            "return" to KeyboardKeyMetric("return", KeyboardTokens.RETURN_KEY_WIDTH_DP.toFloat()),
        )
    }

    fun t9BottomRow(availableWidthDp: Float): Map<String, KeyboardKeyMetric> {
        val sideWidth = 3f * 2f + KeyboardTokens.T9_BOTTOM_ROW_KEY_WIDTH_DP
        // Each side key is the T9 width token plus 6 dp. Space takes what two 43 dp keys and two
        // side keys leave, but never less than one side key's width.
        val spaceWidth = (availableWidthDp - 43f * 2f - sideWidth * 2f).coerceAtLeast(sideWidth)
        return linkedMapOf(
            "123" to KeyboardKeyMetric("123", 43f),
            "emoji" to KeyboardKeyMetric("emoji", sideWidth),
            "\uFF0C" to KeyboardKeyMetric("\uFF0C", sideWidth),
            "space" to KeyboardKeyMetric("space", spaceWidth),
            "language" to KeyboardKeyMetric("language", 43f),
        )
    }

    fun symbolBottomRow(availableWidthDp: Float): Map<String, KeyboardKeyMetric> {
        val keyWidth = standardCharacterKeyWidth(availableWidthDp)
        val gapsAndInsets = 24
        // This follows the alphabet row's pattern: the letters key, two character keys, return and
        // 24 dp come first. Space takes the rest, floored at 0.
        val spaceWidth = (availableWidthDp - (KeyboardTokens.SYMBOL_LETTERS_KEY_WIDTH_DP + 2 * keyWidth + KeyboardTokens.RETURN_KEY_WIDTH_DP + gapsAndInsets)).coerceAtLeast(0f)
        return linkedMapOf(
            "letters" to KeyboardKeyMetric("letters", KeyboardTokens.SYMBOL_LETTERS_KEY_WIDTH_DP.toFloat()),
            "leftCharacter" to KeyboardKeyMetric("leftCharacter", keyWidth),
            "space" to KeyboardKeyMetric("space", spaceWidth),
            "rightCharacter" to KeyboardKeyMetric("rightCharacter", keyWidth),
            "return" to KeyboardKeyMetric("return", KeyboardTokens.RETURN_KEY_WIDTH_DP.toFloat()),
        )
    }
}
