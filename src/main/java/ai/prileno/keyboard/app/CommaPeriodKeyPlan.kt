/*
 * Decides what the combined comma/period key commits and how its long-press popup is laid out, in
 * dp and sp. A tap yields the comma. After a long press, the horizontal drag picks between comma
 * and period through selectedPopupValue, which commitText and popupPresentation share, so the
 * committed glyph matches the highlighted option. The private constants fix the popup's sizes and
 * glyph sizes.
 */
package ai.prileno.keyboard.app

internal object CommaPeriodKeyPlan {
    /**
     * Leftward drag in dp at or beyond which the comma is selected; see selectedPopupValue.
     */
    const val slideThresholdDp = 24f
    private const val popupBodyHeightDp = 54f
    private const val popupTotalHeightDp = 72f
    private const val popupCornerRadiusDp = 14f
    private const val popupHorizontalPaddingDp = 10f
    private const val popupOptionSpacingDp = 6f
    private const val popupOptionWidthDp = 34f
    private const val popupKeyOverlapDp = 7f
    private const val popupSelectionCornerRadiusDp = 8f
    private const val popupSelectionHeightDp = 43f
    private const val popupStemCornerRadiusDp = 6f
    private const val popupStemWidthDp = 27f
    private const val popupCommaFontSizeSp = 28f
    private const val popupPeriodFontSizeSp = 27f
    private const val popupGlyphOffsetYDp = -3f
    const val longPressDelayMs = 320
    const val accessibilityHint = "长按输入句号，左滑输入逗号"
    const val accessibilityValue = "长按默认句号"

    /**
     * English gets ASCII punctuation; every other language falls back to the full-width comma and
     * ideographic full stop.
     */
    fun characters(language: KeyboardSymbolLanguage): CommaPeriodCharacters = when (language) {
        KeyboardSymbolLanguage.English -> CommaPeriodCharacters(comma = ",", period = ".")
        else -> CommaPeriodCharacters(comma = "，", period = "。")
    }

    fun contentDescription(language: KeyboardSymbolLanguage): String {
        val chars = characters(language)
        // Speaks the two glyphs of the active language, then the default value and the hint.
        return "${chars.comma}${chars.period}$accessibilityValue。$accessibilityHint"
    }

    fun commitText(
        language: KeyboardSymbolLanguage,
        longPressed: Boolean,
        translationXDp: Float,
    ): String {
        val chars = characters(language)
        // Without a long press the drag offset is ignored and the comma is committed.
        if (!longPressed) return chars.comma
        return selectedPopupValue(chars, translationXDp)
    }

    fun popupPresentation(
        language: KeyboardSymbolLanguage,
        translationXDp: Float,
    ): CommaPeriodPopupPresentation {
        val chars = characters(language)
        val options = listOf(
            KeyboardPopupOption(
                value = chars.comma,
                label = chars.comma,
                fontSizeSp = popupCommaFontSizeSp,
                glyphOffsetYDp = popupGlyphOffsetYDp,
            ),
            KeyboardPopupOption(
                value = chars.period,
                label = chars.period,
                fontSizeSp = popupPeriodFontSizeSp,
                glyphOffsetYDp = popupGlyphOffsetYDp,
            ),
        )
        val selectedValue = selectedPopupValue(chars, translationXDp)
        val targetValue = chars.period
        val alignment = KeyboardPopupAlignment.Leading
        // Padding on both sides, each option's width and the gaps between options: 10*2 + 2*34 +
        // 1*6 = 94 dp.
        val bodyWidth = popupHorizontalPaddingDp * 2 +
            options.size * popupOptionWidthDp +
            (options.size - 1).coerceAtLeast(0) * popupOptionSpacingDp
        // The period anchors the horizontal offset; if it were absent, the selected option's index
        // is used, and then index 0.
        val targetIndex = options.indexOfFirst { it.value == targetValue }.takeIf { it >= 0 }
            ?: options.indexOfFirst { it.value == selectedValue }.coerceAtLeast(0)
        // Centre of the anchor option, measured from the body's left edge: 10 + 1*(34+6) + 34/2 =
        // 67 dp for the period at index 1.
        val targetCenterX = popupHorizontalPaddingDp +
            targetIndex * (popupOptionWidthDp + popupOptionSpacingDp) +
            popupOptionWidthDp / 2
        // Half the body minus the anchor centre, here 47 - 67 = -20 dp.
        val unclampedHorizontalOffsetDp = bodyWidth / 2 - targetCenterX
        val horizontalOffsetDp = when (alignment) {
            // Leading keeps only non-negative shifts, so the -20 dp above becomes 0; Center keeps
            // the value as is, and Trailing keeps only non-positive shifts.
            KeyboardPopupAlignment.Leading -> unclampedHorizontalOffsetDp.coerceAtLeast(0f)
            KeyboardPopupAlignment.Center -> unclampedHorizontalOffsetDp
            KeyboardPopupAlignment.Trailing -> unclampedHorizontalOffsetDp.coerceAtMost(0f)
        }
        // stemOffsetDp is the negated body shift, moving the stem back by whatever the body moved;
        // verticalOffsetDp comes to -(72 - 7) = -65 dp.
        return CommaPeriodPopupPresentation(
            options = options,
            selectedValue = selectedValue,
            anchorValue = targetValue,
            alignment = alignment,
            bodyWidthDp = bodyWidth,
            totalHeightDp = popupTotalHeightDp,
            bodyHeightDp = popupBodyHeightDp,
            optionWidthDp = popupOptionWidthDp,
            optionSpacingDp = popupOptionSpacingDp,
            selectionHeightDp = popupSelectionHeightDp,
            selectionCornerRadiusDp = popupSelectionCornerRadiusDp,
            stemWidthDp = popupStemWidthDp,
            cornerRadiusDp = popupCornerRadiusDp,
            stemCornerRadiusDp = popupStemCornerRadiusDp,
            // The popup sits above the key, overlapping it slightly.
            verticalOffsetDp = -(popupTotalHeightDp - popupKeyOverlapDp),
            horizontalOffsetDp = horizontalOffsetDp,
            stemOffsetDp = -horizontalOffsetDp,
        )
    }

    // Sliding far enough to the left picks the comma; otherwise the period is chosen.
    private fun selectedPopupValue(
        chars: CommaPeriodCharacters,
        translationXDp: Float,
    ): String {
        // The bound is inclusive: -24 dp picks the comma, while -23.9 dp or any rightward drag
        // picks the period.
        return if (translationXDp <= -slideThresholdDp) chars.comma else chars.period
    }
}
