/*
 * Hosts the draggable paywall bubble, pinned to its parent's top-end corner by margins. Touches
 * feed the interaction state machine with raw-coordinate deltas from the down point. Once it
 * reports a drag, the vertical delta is mapped through the geometry to a normalized Y, and the
 * frame is offset without a layout pass. Release either performs a click, which invokes
 * onOpenPaywall, or reports the stored normalizedY. Layout passes rebuild the geometry from the
 * parent size and reapply that value.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.roundToInt

/**
 * Draggable paywall entrance on the keyboard home.
 *
 * A tap opens the paywall. Moving beyond the tap slop drags the entry vertically instead, and the
 * new normalized position is reported on release; a cancelled gesture restores the start position.
 */
class AndroidHomePaywallEntryView : FrameLayout {
    private val density = resources.displayMetrics.density
    /**
     * Scales the 8 dp slop to pixels, so a drag starts after about 8 dp of finger travel.
     */
    private val interaction = AndroidHomePaywallEntryInteraction(
        tapSlopPx = AndroidHomePaywallEntryInteraction.TAP_SLOP_DP * density,
    )
    /**
     * Fills the whole frame (see addView below), so the frame's size sets the bubble size.
     */
    private val image: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.paywall_bubble)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "打开会员页"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    /**
     * Raw screen coordinates are used because the view itself moves during a drag, which would
     * shift view-local coordinates under the finger.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Drag targets are computed from this value, and ACTION_CANCEL restores it.
     */
    private var startNormalizedY = AndroidHomePaywallEntryInteraction.DEFAULT_NORMALIZED_Y
    /**
     * With a 0×0 container, upperTopPx clamps to lowerTopPx, so topFor returns round(8 * density)
     * for any Y and normalizedYFor returns its fallback.
     */
    private var geometry = AndroidHomePaywallEntryGeometry(0, 0, density)

    private var normalizedY: Float = AndroidHomePaywallEntryInteraction.DEFAULT_NORMALIZED_Y

    /**
     * Called only when a drag ends, never during moves.
     */
    var onNormalizedYChanged: ((Float) -> Unit)? = null
    var onOpenPaywall: (() -> Unit)? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        layoutParams = fixedLayoutParams()
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        isClickable = true
        isFocusable = true
        contentDescription = "打开会员页"
        tag = "home.paywall.entry"
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { onOpenPaywall?.invoke() }
    }

    /**
     * Reports the click as handled even when no listener is set.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Clamps first, so 1.4 becomes 1. Without a sized parent nothing moves yet, and onLayout
     * applies the stored value later.
     */
    fun setNormalizedY(value: Float) {
        normalizedY = value.coerceIn(0f, 1f)
        updateLayoutPosition()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // forceOffset lets the offset apply even while isLaidOut is still false.
        updateLayoutPosition(forceOffset = true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A detached view returns false, leaving the event unconsumed.
        if (parent == null) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the parent from intercepting the moves until up or cancel releases it.
                parent?.requestDisallowInterceptTouchEvent(true)
                downRawX = event.rawX
                downRawY = event.rawY
                startNormalizedY = normalizedY
                interaction.begin()
            }

            MotionEvent.ACTION_MOVE -> {
                val translationX = event.rawX - downRawX
                val translationY = event.rawY - downRawY
                interaction.update(translationX, translationY)
                // Once the press leaves the tap slop it is definitely not a paywall tap. A later
                // return to the slop radius must not make ACTION_UP report a normal tap.
                if (interaction.isDragging) {
                    // Measured from the start top. With density 2 and a 700 px parent: lower 16,
                    // upper 480, start Y 1 gives 480; moving 116 px up gives 364, so Y = 348/464 =
                    // 0.75. Horizontal travel only counts toward the slop.
                    val localStartTop = geometry.topFor(startNormalizedY)
                    val localTop = localStartTop + translationY.roundToInt()
                    moveFrameWithoutLayout(geometry.normalizedYFor(localTop, startNormalizedY))
                }
            }

            MotionEvent.ACTION_UP -> {
                val translationX = event.rawX - downRawX
                val translationY = event.rawY - downRawY
                // end() folds the release delta into the slop check, so a far release with no
                // prior move still counts as a drag.
                val result = interaction.end(translationX, translationY)
                parent?.requestDisallowInterceptTouchEvent(false)
                if (result.requestsPaywallPresentation) {
                    performClick()
                } else {
                    // If no move crossed the slop, this still equals the start value.
                    onNormalizedYChanged?.invoke(normalizedY)
                }
                interaction.cancel()
            }

            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // Restores the start position and reports nothing.
                moveFrameWithoutLayout(startNormalizedY)
                interaction.cancel()
            }
        }
        // Consumes every event, including unhandled actions.
        return true
    }

    private fun updateLayoutPosition(forceOffset: Boolean = false) {
        // Without a sized parent it returns early and keeps the old geometry. Insets stay zero.
        val parentView = parent as? View ?: return
        if (parentView.width <= 0 || parentView.height <= 0) return
        geometry = AndroidHomePaywallEntryGeometry(
            containerWidthPx = parentView.width,
            containerHeightPx = parentView.height,
            density = density,
        )
        moveFrameWithoutLayout(normalizedY, forceOffset = forceOffset)
    }

    private fun moveFrameWithoutLayout(
        targetNormalizedY: Float,
        forceOffset: Boolean = false,
    ) {
        normalizedY = targetNormalizedY.coerceIn(0f, 1f)
        val targetTop = geometry.topFor(normalizedY)
        // Reusing the existing params lets the identity check below skip a redundant
        // setLayoutParams, which would request layout.
        val params = layoutParams as? LayoutParams ?: fixedLayoutParams()
        params.width = geometry.widthPx
        params.height = geometry.heightPx
        // Top-end gravity makes topMargin the frame's top inside the parent, matching topFor.
        params.gravity = Gravity.TOP or Gravity.END
        params.rightMargin = (8f * density).roundToInt()
        params.topMargin = targetTop
        params.bottomMargin = 0
        if (layoutParams !== params) layoutParams = params

        // Params take effect only on the next layout, so the laid-out frame is shifted now. For
        // example, top 480 and target 364 give deltaY -116.
        if ((isLaidOut || forceOffset) && top != targetTop) {
            val deltaY = targetTop - top
            offsetTopAndBottom(deltaY)
        }
    }

    /**
     * The bottom-end corner with 8 dp margins is the spot Y = 1 maps to when insets are zero.
     */
    private fun fixedLayoutParams(): LayoutParams = LayoutParams(
        (AndroidHomePaywallEntryGeometry.WIDTH_DP * density).roundToInt(),
        (AndroidHomePaywallEntryGeometry.HEIGHT_DP * density).roundToInt(),
        Gravity.BOTTOM or Gravity.END,
    ).apply {
        rightMargin = (AndroidHomePaywallEntryGeometry.TRAILING_DP * density).roundToInt()
        bottomMargin = (AndroidHomePaywallEntryGeometry.BOTTOM_DP * density).roundToInt()
    }
}
