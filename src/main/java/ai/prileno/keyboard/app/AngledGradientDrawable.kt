/*
 * Drawable that fills its bounds with a linear gradient, with optional rounded corners. Gradient
 * endpoints are fractions of the bounds, so the shader is rebuilt in onBoundsChange and draw only
 * paints the cached rectangle.
 */
package ai.prileno.keyboard.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class AngledGradientDrawable(
    private val colors: IntArray,
    private val stops: FloatArray,
    private val startX: Float,
    private val startY: Float,
    private val endX: Float,
    private val endY: Float,
    private val cornerRadiusPx: Float = 0f,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    /**
     * Example: bounds (0,0)-(200,100) with startX 0, startY 0, endX 1, endY 0.5 give a gradient
     * from (0,0) to (200,50); CLAMP extends the edge colors past both endpoints.
     */
    override fun onBoundsChange(bounds: Rect) {
        rect.set(bounds)
        paint.shader = LinearGradient(
            bounds.left + bounds.width() * startX,
            bounds.top + bounds.height() * startY,
            bounds.left + bounds.width() * endX,
            bounds.top + bounds.height() * endY,
            colors,
            stops,
            Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
