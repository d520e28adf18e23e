package ai.prileno.keyboard.app

import kotlin.math.sqrt

/**
 * Small state machine kept independent from Android's concrete view implementation.
 *
 * A pointer displacement is a drag only after it leaves the tap-slop circle. Once that happens, the
 * gesture remains a drag until its terminal event; a final move back under the slop does not
 * turn a completed translation into a paywall tap.
 */
class AndroidHomePaywallEntryInteraction(
    private val tapSlopPx: Float = TAP_SLOP_DP * 1f,
) {
    /**
     * Largest distance seen in this gesture, not the current one, so coming back inside the slop
     * keeps isDragging true.
     */
    private var maximumDisplacement = 0f

    var isDragging: Boolean = false
        private set

    fun begin() {
        isDragging = false
        maximumDisplacement = 0f
    }

    fun update(translationX: Float, translationY: Float) {
        maximumDisplacement = maxOf(maximumDisplacement, hypot(translationX, translationY))
        if (maximumDisplacement > tapSlopPx) isDragging = true
    }

    fun end(translationX: Float, translationY: Float): AndroidHomePaywallEntryGestureResult {
        // Folds the release point in, so a jump past the slop on the final event still counts as a
        // drag.
        update(translationX, translationY)
        return if (isDragging) {
            AndroidHomePaywallEntryGestureResult.Drag
        } else {
            AndroidHomePaywallEntryGestureResult.Tap
        }
    }

    fun cancel() {
        begin()
    }

    companion object {
        const val TAP_SLOP_DP = 8f
        const val DEFAULT_NORMALIZED_Y = 1f

        private fun hypot(x: Float, y: Float): Float = sqrt((x * x) + (y * y))
    }
}
