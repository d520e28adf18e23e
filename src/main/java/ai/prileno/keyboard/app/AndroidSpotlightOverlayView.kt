/*
 * Dims its parent with a translucent layer that has rounded, outlined cutouts around chosen target
 * views, and routes touches. Target rectangles are recomputed from window coordinates on every
 * draw and every touch, and layout changes of the overlay or any target trigger a redraw. Touches
 * inside a cutout, or every touch when consumeOutsideTargets is false, are handed to the sibling
 * views beneath it; the rest are swallowed.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class AndroidSpotlightOverlayView(
    context: Context,
    private val targets: List<Target>,
    private val dimColor: Int = 0x70000000,
    private val strokeColor: Int = 0xE6FFFFFF.toInt(),
    private val consumeOutsideTargets: Boolean,
) : View(context) {
    /**
     * A view to highlight; paddingPx grows the cutout on every side and is also added to the
     * corner radius.
     */
    data class Target(
        val view: View,
        val cornerRadiusPx: Float,
        val paddingPx: Float,
    )

    private val dimPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = dimColor
            style = Paint.Style.FILL
        }
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = strokeColor
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density * 1.2f
        }
    private val dimPath = Path()
    /**
     * Scratch rectangle reused for each target in currentTargetRects; each result is copied out of
     * it.
     */
    private val rect = RectF()
    private val overlayLocation = IntArray(2)
    private val targetLocation = IntArray(2)
    /**
     * Whether the current gesture began inside a cutout; set on each down and kept for the rest of
     * the gesture.
     */
    private var gestureInsideTarget = false

    private data class ResolvedTarget(
        val rect: RectF,
        val radiusPx: Float,
    )

    /**
     * Kept as one instance so the same listener can be removed from every target on detach.
     */
    private val targetLayoutInvalidator =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            invalidate()
        }

    init {
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = consumeOutsideTargets
        isFocusable = false
        val elevationPx = resources.displayMetrics.density * 32f
        elevation = elevationPx
        translationZ = elevationPx
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Moves the overlay to the last child index, so dispatchToUnderlyingSibling can treat
        // every other sibling as lying beneath it.
        bringToFront()
        targets.forEach { target ->
            target.view.addOnLayoutChangeListener(targetLayoutInvalidator)
        }
        postInvalidateOnAnimation()
    }

    override fun onDetachedFromWindow() {
        targets.forEach { target ->
            target.view.removeOnLayoutChangeListener(targetLayoutInvalidator)
        }
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val resolvedTargets = currentTargetRects()
        if (resolvedTargets.isEmpty()) {
            return
        }

        dimPath.reset()
        // With even-odd fill, the full-size rectangle plus one rounded rectangle per target leaves
        // each target area unfilled, so the dim color covers only the rest.
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        resolvedTargets.forEach { target ->
            dimPath.addRoundRect(target.rect, target.radiusPx, target.radiusPx, Path.Direction.CW)
        }
        canvas.drawPath(dimPath, dimPaint)
        resolvedTargets.forEach { target ->
            canvas.drawRoundRect(target.rect, target.radiusPx, target.radiusPx, strokePaint)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!consumeOutsideTargets) {
            return dispatchToUnderlyingSibling(event)
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            gestureInsideTarget =
                currentTargetRects().any { target ->
                    target.rect.contains(event.x, event.y)
                }
        }
        val insideTarget = gestureInsideTarget
        if (insideTarget) {
            return dispatchToUnderlyingSibling(event)
        }

        // Gestures that start outside every cutout are consumed here and reach no other view.
        return true
    }

    private fun dispatchToUnderlyingSibling(event: MotionEvent): Boolean {
        val parentGroup = parent as? ViewGroup ?: return false
        val overlayIndex = parentGroup.indexOfChild(this)
        if (overlayIndex <= 0) {
            return false
        }

        val overlayX = event.x + left
        val overlayY = event.y + top
        // Siblings are tried from the topmost one below the overlay down to the first child; the
        // first whose bounds contain the point and that handles the event wins.
        for (index in overlayIndex - 1 downTo 0) {
            val child = parentGroup.getChildAt(index)
            if (!child.isShown ||
                overlayX < child.left ||
                overlayX >= child.right ||
                overlayY < child.top ||
                overlayY >= child.bottom
            ) {
                continue
            }

            val translatedEvent = MotionEvent.obtain(event)
            try {
                // Shift into the child's coordinates: with the overlay at left 0 and a child at
                // left 40, a touch at x 100 becomes x 60.
                translatedEvent.offsetLocation(
                    (left - child.left).toFloat(),
                    (top - child.top).toFloat(),
                )
                if (child.dispatchTouchEvent(translatedEvent)) {
                    return true
                }
            } finally {
                translatedEvent.recycle()
            }
        }

        return false
    }

    private fun currentTargetRects(): List<ResolvedTarget> {
        if (width <= 0 || height <= 0) {
            return emptyList()
        }

        getLocationInWindow(overlayLocation)
        return targets.mapNotNull { target ->
            val targetView = target.view
            if (!targetView.isShown || targetView.width <= 0 || targetView.height <= 0) {
                return@mapNotNull null
            }

            targetView.getLocationInWindow(targetLocation)
            // Overlay-local bounds grown by padding: a 50x40 target at window (100, 300), overlay
            // at (0, 200), padding 8, gives left 92, top 92, right 158, bottom 148.
            rect.set(
                targetLocation[0] - overlayLocation[0] - target.paddingPx,
                targetLocation[1] - overlayLocation[1] - target.paddingPx,
                targetLocation[0] - overlayLocation[0] + targetView.width + target.paddingPx,
                targetLocation[1] - overlayLocation[1] + targetView.height + target.paddingPx,
            )
            // Targets lying wholly outside the overlay are dropped, leaving no cutout and no touch
            // area.
            if (rect.right <= 0f || rect.bottom <= 0f || rect.left >= width || rect.top >= height) {
                return@mapNotNull null
            }

            ResolvedTarget(
                rect = RectF(rect),
                radiusPx = target.cornerRadiusPx + target.paddingPx,
            )
        }
    }
}
