/*
 * Paints an optional background drawable stretched over the whole bounds, then a foreground icon
 * at a fixed pixel size centred inside them. Alpha, colour filter, state and outline requests are
 * passed on to the wrapped drawables, so the pair behaves like one drawable.
 */
package ai.prileno.keyboard.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

internal class CenteredIconDrawable(
    private val base: Drawable?,
    private val icon: Drawable,
    val iconWidthPx: Int,
    val iconHeightPx: Int,
) : Drawable() {
    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        base?.setBounds(bounds)
        base?.draw(canvas)
        // Integer halving centres the icon. Bounds 100 px wide with a 24 px icon give left =
        // bounds.left + 38; an icon larger than the bounds gets a negative offset and spills
        // outside them.
        val left = bounds.left + ((bounds.width() - iconWidthPx) / 2)
        val top = bounds.top + ((bounds.height() - iconHeightPx) / 2)
        icon.setBounds(left, top, left + iconWidthPx, top + iconHeightPx)
        icon.draw(canvas)
    }

    override fun onBoundsChange(bounds: Rect) {
        base?.bounds = bounds
        super.onBoundsChange(bounds)
    }

    override fun getOutline(outline: Outline) {
        base?.let { drawable ->
            drawable.bounds = bounds
            drawable.getOutline(outline)
        } ?: super.getOutline(outline)
    }

    override fun setAlpha(alpha: Int) {
        base?.alpha = alpha
        icon.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        base?.colorFilter = colorFilter
        icon.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun isStateful(): Boolean = base?.isStateful == true || icon.isStateful

    /**
     * Both setState calls run before the OR, so the icon still gets the new state when the base
     * already reports a change.
     */
    override fun onStateChange(state: IntArray): Boolean {
        val baseChanged = base?.setState(state) ?: false
        val iconChanged = icon.setState(state)
        return baseChanged || iconChanged
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
