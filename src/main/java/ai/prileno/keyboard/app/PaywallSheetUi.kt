/*
 * Context and View helpers for building paywall views in code: dp-to-pixel conversion, system bar
 * heights, rounded clipping and a single-line text factory.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.Outline
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Rounds to the nearest pixel, so 10dp at density 2.75 is 27.5, which becomes 28.
 */
internal fun Context.paywallDp(value: Float): Int = (value * resources.displayMetrics.density).roundToInt()

internal fun Context.paywallStatusBarHeightPx(): Int {
    // Looks up the framework dimension by name; a missing resource gives id 0, so the height falls
    // back to 0.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

internal fun Context.paywallNavigationBarHeightPx(): Int {
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

internal fun View.paywallClipRounded(radiusDp: Float) {
    val radiusPx = context.paywallDp(radiusDp).toFloat()
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Uses the view's width and height at the moment the outline is queried.
            outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
        }
    }
    clipToOutline = true
}

internal fun Context.paywallText(
    value: String,
    sizeDp: Float,
    color: Int,
    weight: Int,
): TextView = TextView(this).apply {
    text = value
    // Size is set in pixels from paywallDp, so it scales with density only and ignores the user's
    // font scale.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, paywallDp(sizeDp).toFloat())
    setTextColor(color)
    typeface = Typeface.create(Typeface.DEFAULT, weight, false)
    includeFontPadding = false
    maxLines = 1
}
