/*
 * Turns a screen density into whole-pixel sizes for deck insets, gaps, cap widths, key height and
 * row spacing.
 */
package ai.prileno.keyboard.app

import kotlin.math.roundToInt

internal data class KeyboardDeckMetricsPx(
    val outerInsetPx: Int,
    val characterGapPx: Int,
    val commandGapPx: Int,
    val utilityCapWidthPx: Int,
    val symbolLettersCapWidthPx: Int,
    val returnCapWidthPx: Int,
    val keySurfaceHeightPx: Int,
    val shadowBleedPx: Int,
    val firstRowTopSpacingPx: Int,
    val rowSpacingPx: Int,
    val commandRowSpacingPx: Int,
) {
    companion object {
        fun fromDensity(density: Float): KeyboardDeckMetricsPx {
            // A zero or negative density would make every size zero or negative, so this throws
            // IllegalArgumentException instead.
            require(density > 0f)
            // Converts a dp value to rounded pixels for the given density.
            fun scaled(dp: Int): Int = (dp * density).roundToInt()
            // Each dp value is rounded on its own. At density 2.625 the 7 dp gap becomes 18 px
            // (from 18.375) and the 3 dp inset becomes 8 px (from 7.875), so sums of these fields
            // can differ from a scaled sum of the dp values.
            return KeyboardDeckMetricsPx(
                outerInsetPx = scaled(3),
                characterGapPx = scaled(7),
                commandGapPx = scaled(6),
                utilityCapWidthPx = scaled(42),
                symbolLettersCapWidthPx = scaled(56),
                returnCapWidthPx = scaled(77),
                keySurfaceHeightPx = scaled(49),
                shadowBleedPx = scaled(4),
                firstRowTopSpacingPx = scaled(8),
                rowSpacingPx = scaled(4),
                commandRowSpacingPx = scaled(4),
            )
        }
    }
}
