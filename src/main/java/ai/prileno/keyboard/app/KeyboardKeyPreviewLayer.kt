/*
 * Draws floating key-press preview bubbles over a keyboard view, one per Handle. Each bubble has a
 * rounded body, a stem pointing down at its key, and a label. attachTo must run first: it puts the
 * view in the root's overlay and sizes it to match the root. show measures the anchor key in root
 * coordinates, asks KeyboardKeyPreviewPlacementPlan for pixel geometry and stores it. onDraw
 * paints every stored entry, while show, hide and clear invalidate only the regions that changed.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class KeyboardKeyPreviewLayer
internal constructor(context: Context) : View(context) {
    // Equality is by identity, so each instance is a distinct key in entries; a caller keeps one
    // per key to replace or hide that key's preview.
    class Handle internal constructor()

    data class PreviewSnapshot
    internal constructor(
        val handle: Handle,
        val label: String,
        val placement: KeyboardKeyPreviewPlacementPx,
    )

    private data class Entry(
        val label: String,
        val placement: KeyboardKeyPreviewPlacementPx,
    )

    // Must match the spec that place uses, because the stem width and radii taken from here are
    // combined with geometry computed from KeyboardKeyPreviewSpec.letter.
    private val preview = KeyboardKeyPreviewSpec.letter
    // Insertion-ordered, so onDraw paints later entries over earlier ones; show removes a handle
    // before reinserting it, which moves it to the end.
    private val entries = linkedMapOf<Handle, Entry>()
    private val bubblePath = Path()
    private val bodyRect = RectF()
    private var attachedRoot: ViewGroup? = null
    private var palette = AkUi.palette(context)
    // Shadow blur is 4dp with a 2dp downward offset, and invalidateEntry's bottom margin is sized
    // for this; refreshPalette rebuilds the same values, so keep both in step.
    private val fillPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.KEY
            style = Paint.Style.FILL
            setShadowLayer(
                dp(4f),
                0f,
                dp(2f),
                if (palette.isDark) colorWithAlpha(palette.SHADOW, 46) else 0x2e000000,
            )
        }
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color =
                if (palette.isDark) {
                    colorWithAlpha(palette.KEYBOARD_STROKE, 128)
                } else {
                    0x14000000
                }
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density.coerceAtLeast(1f) * 0.5f
        }
    private val textPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = palette.KEYBOARD_INK
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textSize =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    preview.fontSizeSp,
                    resources.displayMetrics,
                )
        }
    private val anchorBounds = Rect()

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isSaveEnabled = false
        // A software layer makes fillPaint's shadow draw around the path, because hardware
        // rendering on older platform levels draws shadow layers only for text.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setWillNotDraw(false)
    }

    fun attachTo(root: ViewGroup) {
        // A layer serves one root only; a second call throws IllegalArgumentException.
        require(attachedRoot == null) { "Preview layer is already attached" }
        attachedRoot = root
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Views in an overlay are not laid out by their parent, so matchRootBounds sets size and
        // position and runs again on every root layout change.
        root.overlay.add(this)
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            matchRootBounds(root)
        }
        matchRootBounds(root)
    }

    fun show(
        handle: Handle,
        label: String,
        anchor: View,
        alignment: KeyboardPopupAlignment,
    ) {
        // Calls made before attachTo, or before the layer and anchor have a size, are silently
        // ignored.
        val root = attachedRoot ?: return
        if (width <= 0 || anchor.width <= 0 || anchor.height <= 0) return
        anchorBounds.set(0, 0, anchor.width, anchor.height)
        // The layer sits at the root's origin with the root's size, so root coordinates are also
        // this view's coordinates.
        root.offsetDescendantRectToMyCoords(anchor, anchorBounds)
        // place throws if the layer is narrower than the body plus both 4dp margins.
        val placement =
            KeyboardKeyPreviewPlacementPlan.place(
                layerWidthPx = width.toFloat(),
                anchor =
                    KeyboardKeyPreviewAnchorPx(
                        centerXPx = anchorBounds.exactCenterX(),
                        capTopYPx = anchorBounds.top.toFloat(),
                    ),
                density = resources.displayMetrics.density.coerceAtLeast(1f),
                alignment = alignment,
            )
        // If the handle was already showing, its old region is invalidated so the moved preview
        // leaves no trace.
        entries.remove(handle)?.let(::invalidateEntry)
        entries[handle] = Entry(label = label, placement = placement)
        invalidateEntry(entries.getValue(handle))
    }

    fun hide(handle: Handle) {
        entries.remove(handle)?.let(::invalidateEntry)
    }

    fun clear() {
        if (entries.isEmpty()) return
        // Copied before clearing so that invalidateEntry still has each placement's rect.
        val visibleEntries = entries.values.toList()
        entries.clear()
        visibleEntries.forEach(::invalidateEntry)
    }

    internal fun refreshPalette(palette: AkUi.Palette) {
        if (this.palette == palette) return
        this.palette = palette
        fillPaint.color = palette.KEY
        fillPaint.clearShadowLayer()
        fillPaint.setShadowLayer(
            dp(4f),
            0f,
            dp(2f),
            if (palette.isDark) colorWithAlpha(palette.SHADOW, 46) else 0x2e000000,
        )
        strokePaint.color =
            if (palette.isDark) {
                colorWithAlpha(palette.KEYBOARD_STROKE, 128)
            } else {
                0x14000000
            }
        textPaint.color = palette.KEYBOARD_INK
        // The whole view is invalidated because every visible bubble changes color.
        invalidate()
    }

    fun activePreviewSnapshotsForTest(): List<PreviewSnapshot> =
        entries.map { (handle, entry) ->
            PreviewSnapshot(
                handle = handle,
                label = entry.label,
                placement = entry.placement,
            )
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        entries.values.forEach { entry -> drawPreview(canvas, entry) }
    }

    private fun drawPreview(canvas: Canvas, entry: Entry) {
        val placement = entry.placement
        // Uses the same floor of 1 as place and invalidateEntry, so drawn shapes match the
        // computed and invalidated rects; for example, a density of 0.75 is treated as 1.
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val cornerRadius = preview.cornerRadiusDp * density
        val stemHalfWidth = preview.stemWidthDp * density / 2f
        val stemCornerRadius = preview.stemCornerRadiusDp * density

        bubblePath.reset()
        bodyRect.set(
            placement.bodyLeftPx,
            placement.bodyTopPx,
            placement.bodyRightPx,
            placement.bodyBottomPx,
        )
        bubblePath.addRoundRect(bodyRect, cornerRadius, cornerRadius, Path.Direction.CW)
        // Stem: starts just inside the body's bottom edge and curves down to the tip over the key.
        bubblePath.moveTo(placement.stemCenterXPx - stemHalfWidth, placement.bodyBottomPx - 1f)
        // The control points sit stemCornerRadius below the body and in from each stem edge,
        // giving curved flanks that meet at the tip.
        bubblePath.quadTo(
            placement.stemCenterXPx - stemHalfWidth + stemCornerRadius,
            placement.bodyBottomPx + stemCornerRadius,
            placement.stemCenterXPx,
            placement.stemTipYPx,
        )
        bubblePath.quadTo(
            placement.stemCenterXPx + stemHalfWidth - stemCornerRadius,
            placement.bodyBottomPx + stemCornerRadius,
            placement.stemCenterXPx + stemHalfWidth,
            placement.bodyBottomPx - 1f,
        )
        bubblePath.close()
        canvas.drawPath(bubblePath, fillPaint)
        canvas.drawPath(bubblePath, strokePaint)

        // Puts the middle of the glyph box on textCenterYPx, then lifts the text by 1dp. For
        // example, with ascent -30 and descent 8 the baseline is center + 11 - density.
        val textBaseline =
            placement.textCenterYPx -
                (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f -
                density
        canvas.drawText(entry.label, placement.textCenterXPx, textBaseline, textPaint)
    }

    private fun matchRootBounds(root: ViewGroup) {
        // Skipped until the root has a size; the layout listener retries later.
        if (root.width <= 0 || root.height <= 0) return
        measure(
            MeasureSpec.makeMeasureSpec(root.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(root.height, MeasureSpec.EXACTLY),
        )
        layout(0, 0, root.width, root.height)
    }

    private fun invalidateEntry(entry: Entry) {
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        // The slop covers anti-aliasing and the shadow. A 4dp blur with a 2dp downward offset
        // reaches 6dp below the shape, hence the extra 2dp at the bottom; at density 2 that bottom
        // margin is 12px.
        val slop = 4f * density
        val stemHalfWidth = preview.stemWidthDp * density / 2f
        val placement = entry.placement
        // floor and ceil round outward so fractional edges stay inside the dirty rect; posting
        // lets this run from any thread and take effect on the next frame.
        postInvalidateOnAnimation(
            floor(min(placement.bodyLeftPx, placement.stemCenterXPx - stemHalfWidth) - slop).toInt(),
            floor(placement.bodyTopPx - slop).toInt(),
            ceil(max(placement.bodyRightPx, placement.stemCenterXPx + stemHalfWidth) + slop).toInt(),
            ceil(max(placement.bodyBottomPx, placement.stemTipYPx) + slop + density * 2f).toInt(),
        )
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density.coerceAtLeast(1f)

    // Replaces the top alpha byte, so 0xFF112233 with alpha 46 gives 0x2E112233; an out-of-range
    // alpha is clamped to 0..255.
    private fun colorWithAlpha(color: Int, alpha: Int): Int {
        val clampedAlpha = alpha.coerceIn(0, 255)
        return color and 0x00ffffff or (clampedAlpha shl 24)
    }
}
