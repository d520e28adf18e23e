/*
 * Computes a looping marquee's horizontal offset and how many content copies must be drawn to keep
 * the viewport covered. Both functions are pure, and for non-finite or out-of-range input they
 * fall back to zero offset or two copies.
 */
package ai.prileno.keyboard.app

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

internal object RomanticMarqueeMotion {
    /**
     * Given in dp, so callers convert it to pixels before passing speedPxPerSecond.
     */
    const val SPEED_DP_PER_SECOND = 16f
    const val MINIMUM_COPY_COUNT = 2

    fun translation(
        elapsedTimeSeconds: Double,
        cycleWidthPx: Float,
        speedPxPerSecond: Float,
        direction: RomanticMarqueeDirection,
    ): Float {
        if (
            elapsedTimeSeconds.isFinite().not() ||
            elapsedTimeSeconds < 0.0 ||
            cycleWidthPx.isFinite().not() ||
            cycleWidthPx <= 0f ||
            speedPxPerSecond.isFinite().not() ||
            speedPxPerSecond <= 0f
        ) {
            return 0f
        }

        val product = elapsedTimeSeconds * speedPxPerSecond.toDouble()
        // A very large elapsed time can overflow the Double product to infinity, and the remainder
        // of infinity would be NaN.
        if (product.isFinite().not()) {
            return 0f
        }
        // The remainder keeps travel within one cycle: 10 s at 16 px/s over a 100 px cycle gives
        // 160 % 100 = 60, so Leading returns -60 and Trailing returns -40.
        val travel = (product % cycleWidthPx.toDouble()).toFloat()
        return when (direction) {
            RomanticMarqueeDirection.Leading -> -travel
            RomanticMarqueeDirection.Trailing -> -cycleWidthPx + travel
        }
    }

    fun requiredCopyCount(
        viewportWidthPx: Float,
        cycleWidthPx: Float,
        initialOffsetPx: Float,
        interCopySpacingPx: Float,
    ): Int {
        if (
            viewportWidthPx.isFinite().not() ||
            viewportWidthPx <= 0f ||
            cycleWidthPx.isFinite().not() ||
            cycleWidthPx <= 0f ||
            initialOffsetPx.isFinite().not() ||
            interCopySpacingPx.isFinite().not() ||
            interCopySpacingPx < 0f
        ) {
            return MINIMUM_COPY_COUNT
        }

        val requiredSpan =
            viewportWidthPx.toDouble() +
                abs(initialOffsetPx.toDouble()) +
                interCopySpacingPx.toDouble()
        // The viewport, the offset size and one gap must be covered: 300 + 20 + 8 = 328 over a 100
        // px cycle gives ceil(3.28) = 4, and one extra copy makes 5.
        val requiredCopies = ceil(requiredSpan / cycleWidthPx.toDouble())
        // Leaves room for the extra copy added below without overflowing Int.
        if (requiredCopies.isFinite().not() || requiredCopies >= (Int.MAX_VALUE - 1).toDouble()) {
            return MINIMUM_COPY_COUNT
        }

        return max(
            MINIMUM_COPY_COUNT,
            requiredCopies.toInt() + 1,
        )
    }
}
