package ai.prileno.keyboard.app

import kotlin.math.roundToInt

/**
 * Fixed size and vertical usable range of the draggable home entry.
 *
 * The normalized Y value spans only between its top and bottom reserved positions; it never
 * enters the top or bottom margins.
 */
data class AndroidHomePaywallEntryGeometry(
    val containerWidthPx: Int,
    val containerHeightPx: Int,
    val density: Float,
    val topInsetPx: Int = 0,
    val bottomInsetPx: Int = 0,
) {
    val widthPx: Int get() = (WIDTH_DP * density).roundToInt()
    val heightPx: Int get() = (HEIGHT_DP * density).roundToInt()
    val leftPx: Int get() = (containerWidthPx - widthPx - (TRAILING_DP * density).roundToInt()).coerceAtLeast(0)

    private val lowerTopPx: Int get() = topInsetPx + (TOP_DP * density).roundToInt()
    /**
     * Never below lowerTopPx, so a container too short for the entry gives a zero range instead of
     * a negative one.
     */
    private val upperTopPx: Int get() = (containerHeightPx - bottomInsetPx - (BOTTOM_DP * density).roundToInt() - heightPx)
        .coerceAtLeast(lowerTopPx)

    fun topFor(normalizedY: Float): Int {
        val y = normalizedY.coerceIn(0f, 1f)
        // Example: lowerTopPx 16, upperTopPx 216 and y 0.25 give a top of 16 + 50 = 66.
        return lowerTopPx + ((upperTopPx - lowerTopPx) * y).roundToInt()
    }

    fun normalizedYFor(topPx: Int, fallbackNormalizedY: Float = 1f): Float {
        val range = upperTopPx - lowerTopPx
        // A zero range would divide by zero, so the caller's value is kept instead.
        if (range <= 0) return fallbackNormalizedY.coerceIn(0f, 1f)
        return ((topPx - lowerTopPx).toFloat() / range).coerceIn(0f, 1f)
    }

    companion object {
        const val WIDTH_DP = 110f
        const val HEIGHT_DP = 102f
        const val TOP_DP = 8f
        const val BOTTOM_DP = 8f
        const val TRAILING_DP = 8f
    }
}
