/*
 * Shows three rows of testimonial chips, each chip an avatar beside a text pill, that drift
 * sideways at a fixed speed. Choreographer frame callbacks drive the motion, and rendering is
 * throttled to about 30 times a second. On measure, each MarqueeRow builds enough copies of its
 * chip cycle to cover its width, and on each render it shifts the whole track. Attach, detach,
 * aggregated visibility, the animator duration scale setting and touch exploration all go through
 * updateAnimationState, which resets the phase and posts or cancels frames as shouldAnimate
 * decides. Screen readers get one combined description, and the row contents are hidden from them.
 */
package ai.prileno.keyboard.app

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.roundToInt

internal class RomanticTestimonialCarouselView(
    context: Context,
) : LinearLayout(context) {
    private var isAttached = false
    /**
     * True while frameCallback is queued, so postNextFrame never queues it twice and stopFrames
     * skips removal when nothing is queued.
     */
    private var framePosted = false
    /**
     * Frame time of the first animated frame; 0 means the phase was reset, so the next frame
     * restarts elapsed time at zero.
     */
    private var animationStartNanos = 0L
    /**
     * Frame time of the last frame that actually moved the rows; 0 forces the next frame to
     * render.
     */
    private var lastRenderedFrameNanos = 0L
    /**
     * Frame time of the previous frame callback, rendered or not, used to estimate the display's
     * frame period.
     */
    private var previousFrameNanos = 0L
    private val rowSpecs = listOf(
        RowSpec(
            -135f,
            RomanticMarqueeDirection.Leading,
            listOf(
                QuoteChip(1, "暧昧聊天氛围感拉满", 1f, 1f),
                QuoteChip(2, "用语还蛮自然的", 0.6f, 1f),
                QuoteChip(3, "回复速度挺快的", 0.6f, 1f),
            ),
        ),
        RowSpec(
            -57.7f,
            RomanticMarqueeDirection.Trailing,
            listOf(
                QuoteChip(4, "嘴笨星人真的需要它", 1f, 1f),
                QuoteChip(5, "聊天终于不尴尬了", 1f, 0.2f),
                QuoteChip(6, "开场白功能真的很实用", 1f, 0.2f),
            ),
        ),
        RowSpec(
            -135f,
            RomanticMarqueeDirection.Leading,
            listOf(
                QuoteChip(7, "我真的很需要他来救场", 0.6f, 1f),
                QuoteChip(8, "高情商回复真的很省心", 1f, 1f),
                QuoteChip(9, "尴尬聊天被它救回来了", 1f, 0.2f),
            ),
        ),
    )
    private val rows = rowSpecs.map { MarqueeRow(it) }
    private val accessibilityManager: AccessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    private var isAggregatedVisible = true
    /**
     * Bound to the main looper, so scale changes reach updateAnimationState on the UI thread,
     * where the Choreographer callbacks are posted.
     */
    private val animatorScaleObserver =
        object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = updateAnimationState(resetPhase = true)
        }
    private val touchExplorationListener =
        AccessibilityManager.TouchExplorationStateChangeListener {
            updateAnimationState(resetPhase = true)
        }
    /**
     * framePosted is cleared first so that postNextFrame at the end can queue the next frame; if
     * animation is no longer allowed, the callback returns without reposting.
     */
    private val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
        framePosted = false
        if (!shouldAnimate()) return@FrameCallback
        if (animationStartNanos == 0L) {
            animationStartNanos = frameTimeNanos
            lastRenderedFrameNanos = 0L
        }
        // Render at most about 30 times per second.
        if (
            lastRenderedFrameNanos == 0L ||
            frameTimeNanos - lastRenderedFrameNanos + (frameTimeNanos - previousFrameNanos) / 2 >=
            FRAME_INTERVAL_NANOS
        ) {
            // Elapsed time is measured from animationStartNanos rather than summed per frame, so
            // skipped frames don't change the position. At 60 Hz, the frame at 0 ms renders, the
            // one at 16.7 ms is skipped and the one at 33.3 ms renders.
            val elapsedSeconds = (frameTimeNanos - animationStartNanos) / 1_000_000_000.0
            rows.forEach { row -> row.render(elapsedSeconds) }
            lastRenderedFrameNanos = frameTimeNanos
        }
        previousFrameNanos = frameTimeNanos
        postNextFrame()
    }

    init {
        orientation = VERTICAL
        clipChildren = true
        // The carousel is the single accessible node, and its description is every chip text
        // joined in row order, because each row hides its own children.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        val allChips = rowSpecs.flatMap { it.chips }
        contentDescription = buildString {
            append("用户评价：")
            append(allChips.joinToString("；") { it.text })
        }
        rows.forEachIndexed { index, row ->
            addView(
                row,
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(ROW_HEIGHT_DP)).apply {
                    if (index > 0) topMargin = dp(ROW_SPACING_DP)
                },
            )
        }
    }

    /**
     * Indexed by QuoteChip.avatar minus one, so avatar numbers run from 1 to 9. It is initialized
     * after the init block, so quoteChip, which first runs when the rows are measured, must not be
     * called earlier.
     */
    private val avatarDrawables = intArrayOf(
        R.drawable.paywall_avatar_1,
        R.drawable.paywall_avatar_2,
        R.drawable.paywall_avatar_3,
        R.drawable.paywall_avatar_4,
        R.drawable.paywall_avatar_5,
        R.drawable.paywall_avatar_6,
        R.drawable.paywall_avatar_7,
        R.drawable.paywall_avatar_8,
        R.drawable.paywall_avatar_9,
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
        // Wrapped in runCatching, so a failed registration leaves the view running without scale
        // updates instead of throwing.
        runCatching {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                ),
                false,
                animatorScaleObserver,
            )
        }
        accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener)
        updateAnimationState(resetPhase = true)
    }

    override fun onDetachedFromWindow() {
        // Cleared first, so shouldAnimate is false and no frame can be reposted while teardown
        // proceeds.
        isAttached = false
        stopFrames()
        runCatching { context.contentResolver.unregisterContentObserver(animatorScaleObserver) }
        accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener)
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        isAggregatedVisible = isVisible
        // Keeps the current phase when visibility changes while animation is still allowed; the
        // phase is reset only if animation must stop.
        updateAnimationState(resetPhase = false)
    }

    /**
     * Any stop, or an explicit reset, zeroes the phase and snaps every row to its static offset,
     * so a resumed drift starts from the layout the rows show at rest.
     */
    private fun updateAnimationState(resetPhase: Boolean) {
        if (resetPhase || !shouldAnimate()) {
            animationStartNanos = 0L
            lastRenderedFrameNanos = 0L
            rows.forEach { it.renderStatic() }
        }
        if (shouldAnimate()) postNextFrame() else stopFrames()
    }

    /**
     * Every condition must hold: attached, visible, animator duration scale not zero, and touch
     * exploration off.
     */
    private fun shouldAnimate(): Boolean =
        isAttached &&
            isAggregatedVisible &&
            windowVisibility == VISIBLE &&
            visibility == VISIBLE &&
            ValueAnimator.areAnimatorsEnabled() &&
            !accessibilityManager.isTouchExplorationEnabled

    private fun postNextFrame() {
        if (framePosted || !shouldAnimate()) return
        framePosted = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    private fun stopFrames() {
        if (!framePosted) return
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        framePosted = false
    }

    /**
     * chipOpacity sets the alpha of the whole chip, while contentOpacity also dims the avatar and
     * the text color, so the two multiply: a chip at 1 with content at 0.2 shows text at alpha 51
     * of 255.
     */
    private data class QuoteChip(
        val avatar: Int,
        val text: String,
        val chipOpacity: Float,
        val contentOpacity: Float,
    )

    /**
     * initialOffsetDp is the row's rest translation and is added to every animated translation as
     * well.
     */
    private data class RowSpec(
        val initialOffsetDp: Float,
        val direction: RomanticMarqueeDirection,
        val chips: List<QuoteChip>,
    )

    private inner class MarqueeRow(
        private val spec: RowSpec,
    ) : FrameLayout(context) {
        private val track = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            clipChildren = false
        }
        private var lastViewportWidth = 0
        /**
         * Distance after which the pattern repeats: one cycle's width plus the gap before the next
         * copy. It stays 0 until rebuildCopies runs, which makes render a no-op before layout.
         */
        private var cycleWidthPx = 0f

        init {
            clipChildren = true
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(track, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ROW_HEIGHT_DP)))
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val viewportWidth = MeasureSpec.getSize(widthMeasureSpec)
            // Copies are rebuilt only for a new, positive width, so repeated measure passes don't
            // recreate the chip views.
            if (viewportWidth > 0 && viewportWidth != lastViewportWidth) {
                lastViewportWidth = viewportWidth
                rebuildCopies(viewportWidth)
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        fun render(elapsedSeconds: Double) {
            if (cycleWidthPx <= 0f) return
            // The static offset plus the motion offset for this time, where speed is in pixels: 16
            // dp at density 3 is 48 px/s.
            track.translationX =
                dpFloat(spec.initialOffsetDp) +
                    RomanticMarqueeMotion.translation(
                        elapsedTimeSeconds = elapsedSeconds,
                        cycleWidthPx = cycleWidthPx,
                        speedPxPerSecond = dpFloat(SPEED_DP_PER_SECOND),
                        direction = spec.direction,
                    )
        }

        fun renderStatic() {
            track.translationX = dpFloat(spec.initialOffsetDp)
        }

        private fun rebuildCopies(viewportWidth: Int) {
            track.removeAllViews()
            val template = createCycle()
            // The width is unspecified so the measure returns the cycle's natural width; this
            // template is then reused as the first copy.
            template.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(dp(ROW_HEIGHT_DP), MeasureSpec.EXACTLY),
            )
            // Example: a 300 px cycle with an 82 px gap gives 382 px, the distance from the start
            // of one copy to the start of the next.
            cycleWidthPx = template.measuredWidth + dpFloat(CHIP_SPACING_DP)
            val copies = RomanticMarqueeMotion.requiredCopyCount(
                viewportWidthPx = viewportWidth.toFloat(),
                cycleWidthPx = cycleWidthPx,
                initialOffsetPx = dpFloat(spec.initialOffsetDp),
                interCopySpacingPx = dpFloat(CHIP_SPACING_DP),
            )
            repeat(copies) { index ->
                val cycle = if (index == 0) template else createCycle()
                track.addView(
                    cycle,
                    LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ROW_HEIGHT_DP)).apply {
                        if (index > 0) leftMargin = dp(CHIP_SPACING_DP)
                    },
                )
            }
            // Sized explicitly because the track is wider than the row: 3 copies of 300 px with 82
            // px gaps give 900 + 164 = 1064 px.
            track.layoutParams = FrameLayout.LayoutParams(
                template.measuredWidth * copies + dp(CHIP_SPACING_DP) * (copies - 1),
                dp(ROW_HEIGHT_DP),
            )
            // Puts a rebuilt track at its rest position until the next rendered frame.
            renderStatic()
        }

        /**
         * Chips inside a cycle use the same gap as the copies do, so the seam between cycles
         * matches the spacing within them.
         */
        private fun createCycle(): LinearLayout =
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                spec.chips.forEachIndexed { index, chip ->
                    addView(
                        this@RomanticTestimonialCarouselView.quoteChip(chip),
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ROW_HEIGHT_DP)).apply {
                            if (index > 0) leftMargin = dp(CHIP_SPACING_DP)
                        },
                    )
                }
            }
    }

    private fun quoteChip(chip: QuoteChip): View =
        LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            alpha = chip.chipOpacity
            addView(
                ImageView(context).apply {
                    setImageResource(avatarDrawables[chip.avatar - 1])
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    alpha = chip.contentOpacity
                },
                LinearLayout.LayoutParams(dp(28.3f), dp(28.3f)),
            )
            addView(
                context.paywallText(
                    chip.text,
                    15.3f,
                    colorWithAlpha(Color.BLACK, chip.contentOpacity),
                    400,
                ).apply {
                    gravity = android.view.Gravity.CENTER
                    background = GradientDrawable().apply {
                        setColor(0xFFFFCBE0.toInt())
                        cornerRadius = dpFloat(8.3f)
                    }
                    setPadding(dp(6.7f), 0, dp(6.7f), 0)
                },
                LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    dp(ROW_HEIGHT_DP),
                ).apply { leftMargin = dp(10.7f) },
            )
        }

    /**
     * Keeps the RGB of color and replaces its alpha with opacity rounded onto 0..255, so 0.6
     * becomes 153.
     */
    private fun colorWithAlpha(color: Int, opacity: Float): Int =
        Color.argb(
            (opacity * 255).roundToInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color),
        )

    private fun dp(value: Float): Int = context.paywallDp(value)
    /**
     * Unlike dp, which returns whole pixels for layout sizes, this keeps fractions for
     * translations.
     */
    private fun dpFloat(value: Float): Float = value * resources.displayMetrics.density

    private companion object {
        const val ROW_HEIGHT_DP = 29.3f
        const val ROW_SPACING_DP = 16f
        const val CHIP_SPACING_DP = 27.3f
        const val SPEED_DP_PER_SECOND = 16f
        const val FRAME_INTERVAL_NANOS = 33_333_333L
    }
}
