/*
 * Shows a stack of single-line text cards with the newest item in front. A left swipe reveals a
 * delete panel and can clear every source, and a right swipe steps back through older items. Touch
 * handling only updates dragOffset and availableHistoryDistance. updateCardPoses then turns those
 * two values, through HelpReplyTextCardStackPlan, into each card's translation, clip, alpha, paint
 * and drawing order. Caches keyed by item id keep the last value applied to each card, so views
 * and drawables are touched only when something changes. During moves, pose updates are merged
 * into one per animation frame, and an epoch counter drops posted updates after a cancel, a
 * resubmit or a detach.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.R
import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * canInteract gates both touch and accessibility actions, isGenerating is read on every pose pass
 * to show or hide the spinner, and onClearSource runs when a clear gesture or action succeeds.
 */
internal class HelpReplyTextCardStackView(
    context: Context,
    private val colors: HelpReplyTextCardStackColors,
    private val canInteract: () -> Boolean,
    private val isGenerating: () -> Boolean,
    private val onClearSource: () -> Unit,
) : FrameLayout(context) {
    private val metrics: HelpReplyTextCardStackMetrics =
        HelpReplyTextCardStackMetrics.forDensity(resources.displayMetrics.density)
    /**
     * Child index 0 and always first in the drawing order, so the cards paint over it; its width
     * starts at 0 and is set only by updateDeletePanel.
     */
    private val deletePanel =
        FrameLayout(context).apply {
            visibility = INVISIBLE
            clipChildren = false
        }
    private val deleteIcon =
        ImageView(context).apply {
            setImageResource(R.drawable.ic_settings_trash)
            setColorFilter(colors.keyboardInk)
            contentDescription = null
            alpha = 0f
        }
    /**
     * Added after all cards and placed last in the drawing order, so it paints above every card.
     */
    private val generationProgress =
        ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
            isClickable = false
            isFocusable = false
        }
    /**
     * The last element is the newest item and is shown in front; the first element is furthest
     * back.
     */
    private var sourceItems: List<HelpReplyTextSourceItem> = emptyList()
    /**
     * Insertion order runs newest to oldest. With duplicate ids, a later view replaces an earlier
     * one here, so applyCardDrawingOrder fails its count check and the default child order is
     * used.
     */
    private val cardViewsById = linkedMapOf<String, TextView>()
    /**
     * Holds the last paint style applied to each card, so updateCardPoses can skip unchanged
     * setColor and setStroke calls.
     */
    private val cardPaintStylesById = mutableMapOf<String, HelpReplyTextCardPaintStyle>()
    /**
     * Clip widths depend on the view width, so onSizeChanged clears this map to force new
     * clipBounds.
     */
    private val cardClipWidthsById = mutableMapOf<String, Int>()
    private val cardAccentAlphasById = mutableMapOf<String, Int>()
    /**
     * The review depth the current childDrawingOrder was built for; null forces the next pose pass
     * to rebuild it.
     */
    private var appliedReviewDepthForDrawingOrder: Int? = null
    /**
     * Maps drawing position to child index; an empty or mismatched array means the default child
     * order is used.
     */
    private var childDrawingOrder = intArrayOf()
    private var settleAnimator: ValueAnimator? = null
    private var poseUpdatePosted = false
    /**
     * Bumped by cancelPostedPoseUpdate so that any runnable posted earlier sees a different value
     * and does nothing.
     */
    private var poseUpdateEpoch = 0L

    /**
     * Negative values pull toward delete, down to -maximumDeleteOffset; positive values review
     * history, up to availableHistoryDistance.
     */
    private var dragOffset = 0f
    /**
     * Computed once, when a drag turns horizontal, from the width and the touch-down x.
     */
    private var availableHistoryDistance = 0f
    private var isHorizontalDragging = false
    /**
     * The depth at which the last haptic tick played, so a tick fires only when the depth changes.
     */
    private var lastHapticReviewDepth = 0
    private var downX = 0f
    private var downY = 0f

    internal val sourceItemCountForTest: Int
        get() = sourceItems.size

    internal val cardViewCountForTest: Int
        get() = cardViewsById.size

    /**
     * Repeats the plan calls of updateCardPoses without changing any state; returns null before
     * layout or when there are no items.
     */
    internal val foregroundItemIndexForTest: Int?
        get() {
            if (width <= 0 || sourceItems.isEmpty()) return null
            val reviewPosition =
                HelpReplyTextCardStackPlan.reviewPosition(
                    rightDragOffset = dragOffset,
                    availableHistoryDistance = availableHistoryDistance,
                    itemCount = sourceItems.size,
                )
            val pose =
                HelpReplyTextCardStackPlan.poses(
                    itemCount = sourceItems.size,
                    width = width.toFloat(),
                    reviewPosition = reviewPosition,
                    deleteAmount = HelpReplyTextCardStackPlan.deleteAmount(dragOffset, metrics),
                    metrics = metrics,
                ).singleOrNull { it.isForeground }
            return pose?.itemIndex
        }

    /**
     * Falls back to the first map value, which is the newest item's card because cards are
     * inserted newest first.
     */
    internal val foregroundCardForTest: TextView?
        get() = foregroundItemIndexForTest?.let { index ->
            sourceItems.getOrNull(index)?.let { cardViewsById[it.id] }
        } ?: cardViewsById.values.firstOrNull()

    internal val foregroundUsesAccentStrokeForTest: Boolean
        get() = (foregroundCardForTest?.foreground as? GradientDrawable)?.alpha == 255

    /**
     * Returns a copy so callers can't alter the live order; on a size mismatch it returns the same
     * identity order that getChildDrawingOrder uses.
     */
    internal val drawnChildIndicesForTest: IntArray
        get() = if (childDrawingOrder.size == childCount) {
            childDrawingOrder.copyOf()
        } else {
            IntArray(childCount) { it }
        }

    /**
     * Walks the drawing order from the top and skips the spinner and the panel because neither is
     * a TextView.
     */
    internal val topDrawnCardForTest: TextView?
        get() = drawnChildIndicesForTest
            .asList()
            .asReversed()
            .firstNotNullOfOrNull { getChildAt(it) as? TextView }

    init {
        clipChildren = true
        clipToPadding = true
        // Required for getChildDrawingOrder to be consulted at all.
        isChildrenDrawingOrderEnabled = true
        isClickable = true
        isFocusable = true
        background = null
        addView(
            deletePanel,
            LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END),
        )
        deletePanel.addView(
            deleteIcon,
            LayoutParams(dp(32), dp(32), Gravity.CENTER_VERTICAL or Gravity.END).apply {
                rightMargin = dp(9)
            },
        )
    }

    /**
     * Cancels the settle animation and any posted update first, so no stale callback runs against
     * the new views.
     */
    fun submitItems(items: List<HelpReplyTextSourceItem>) {
        settleAnimator?.cancel()
        cancelPostedPoseUpdate()
        sourceItems = items
        dragOffset = 0f
        isHorizontalDragging = false
        lastHapticReviewDepth = 0
        cardViewsById.clear()
        cardPaintStylesById.clear()
        cardClipWidthsById.clear()
        cardAccentAlphasById.clear()
        childDrawingOrder = intArrayOf()
        appliedReviewDepthForDrawingOrder = null
        // removeAllViews also drops the panel and the spinner, so they are re-added: the panel
        // first and the spinner last.
        removeAllViews()
        addView(
            deletePanel,
            LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END),
        )
        // For items [A, B, C], C gets depth 0 (Foreground), B gets Previous and A gets Older; the
        // child indices become panel 0, C 1, B 2, A 3, spinner 4.
        val backToFrontItems = items.asReversed()
        backToFrontItems.forEachIndexed { depth, item ->
            val role = when (depth) {
                0 -> HelpReplyTextCardRole.Foreground
                1 -> HelpReplyTextCardRole.Previous
                else -> HelpReplyTextCardRole.Older
            }
            // The accent outline is shown only when there is more than one card to tell apart.
            val accentAlpha = if (items.size > 1 && role == HelpReplyTextCardRole.Foreground) 255 else 0
            val paintStyle = cardPaintStyle(role)
            val view = TextView(context).apply {
                text = item.text
                textSize = 15f
                setTextColor(colors.keyboardInk)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                isSingleLine = true
                includeFontPadding = false
                setPadding(dp(15), 0, dp(15), 0)
                // Cards are hidden from accessibility; the container reports the count and offers
                // the clear action instead.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                isClickable = false
                isFocusable = false
                tag = item.id
                background = cardBackground(paintStyle)
                foreground = accentOutline(accentAlpha)
            }
            cardViewsById[item.id] = view
            cardPaintStylesById[item.id] = paintStyle
            cardAccentAlphasById[item.id] = accentAlpha
            addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        addView(
            generationProgress,
            LayoutParams(dp(26), dp(26), Gravity.CENTER_VERTICAL or Gravity.END).apply {
                rightMargin = dp(8)
            },
        )
        // The list order of ids is back to front. In the example above this gives the order [0, 3,
        // 2, 1, 4]: panel, A, B, C, spinner. Depth 0 is recorded only if that order was accepted.
        if (applyCardDrawingOrder(sourceItems.map { it.id })) {
            appliedReviewDepthForDrawingOrder = 0
        }
        // This fixed description is replaced in onInitializeAccessibilityNodeInfo by one that
        // includes the item count and swipe hints.
        contentDescription = "已粘贴内容"
        updateProgressIndicator()
        updateCardPoses()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        cardClipWidthsById.clear()
        updateCardPoses()
    }

    /**
     * Guards against an array built for a different child count, such as during a rebuild.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int =
        if (childDrawingOrder.size == childCount) childDrawingOrder[drawingPosition] else drawingPosition

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateCardPoses()
    }

    /**
     * Resets gesture state and restores newest-on-top order, so a reattached view starts at rest,
     * and releases the parent's intercept block.
     */
    override fun onDetachedFromWindow() {
        settleAnimator?.cancel()
        settleAnimator = null
        cancelPostedPoseUpdate()
        dragOffset = 0f
        availableHistoryDistance = 0f
        isHorizontalDragging = false
        lastHapticReviewDepth = 0
        if (applyCardDrawingOrder(sourceItems.map { it.id })) {
            appliedReviewDepthForDrawingOrder = 0
        }
        parent?.requestDisallowInterceptTouchEvent(false)
        super.onDetachedFromWindow()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The text states the item count and the left-swipe-to-clear hint, and adds the
        // right-swipe history hint only when there are at least two items.
        info.contentDescription = buildString {
            append("来源文字，共 ").append(sourceItems.size).append(" 条")
            append("；左滑清空")
            if (sourceItems.size > 1) {
                append("，右滑连续查看历史")
            }
        }
        if (sourceItems.isEmpty() || !isEnabled || !canInteract()) return
        info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                R.id.help_reply_clear_source_action,
                "清空来源",
            ),
        )
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // The conditions are checked again here because they may have changed since the node info
        // was built.
        if (
            action == R.id.help_reply_clear_source_action &&
            sourceItems.isNotEmpty() &&
            isEnabled &&
            canInteract()
        ) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onClearSource()
            return true
        }
        return super.performAccessibilityAction(action, arguments)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on ACTION_DOWN means the rest of that gesture is not delivered to this
        // view.
        if (!isEnabled || !canInteract() || sourceItems.isEmpty()) return false
        return when (event.actionMasked) {
            // A new touch cancels any settle in progress and snaps straight to the rest pose,
            // rather than continuing from the animated offset.
            MotionEvent.ACTION_DOWN -> {
                settleAnimator?.cancel()
                cancelPostedPoseUpdate()
                downX = event.x
                downY = event.y
                dragOffset = 0f
                availableHistoryDistance = 0f
                isHorizontalDragging = false
                lastHapticReviewDepth = 0
                updateCardPoses()
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (!isHorizontalDragging) {
                    // Until the plan accepts the movement as horizontal, moves are consumed but no
                    // pose changes, and the parent may still intercept.
                    if (!HelpReplyTextCardStackPlan.shouldBeginHorizontalDrag(dx, dy, sourceItems.size, metrics)) {
                        return true
                    }
                    isHorizontalDragging = true
                    // From here on, the parent can't take over the gesture, for example to scroll.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    availableHistoryDistance = HelpReplyTextCardStackPlan.availableHistoryDistance(
                        width = width.toFloat(),
                        downX = downX,
                        metrics = metrics,
                    )
                }
                // Left drags follow dx directly but are clamped: with maximumDeleteOffset 120, dx
                // -200 becomes -120. Right drags lose gestureSlop first: with slop 8 and 300
                // available, dx 50 becomes 42.
                dragOffset = if (dx < 0f) {
                    max(-metrics.maximumDeleteOffset, dx)
                } else {
                    min(availableHistoryDistance, max(0f, dx - metrics.gestureSlop))
                }
                // Left drags never update lastHapticReviewDepth, so only changes in history depth
                // produce ticks.
                if (dragOffset > 0f) {
                    val depth = HelpReplyTextCardStackPlan.reviewDepth(
                        HelpReplyTextCardStackPlan.reviewPosition(
                            rightDragOffset = dragOffset,
                            availableHistoryDistance = availableHistoryDistance,
                            itemCount = sourceItems.size,
                        ),
                        sourceItems.size,
                    )
                    if (depth != lastHapticReviewDepth) {
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        lastHapticReviewDepth = depth
                    }
                }
                requestCardPoseUpdate()
                true
            }
            // A clear needs a drag that turned horizontal and that crossed the plan's threshold.
            // dragOffset is zeroed before onClearSource runs, so a resubmit inside the callback
            // starts at rest.
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (isHorizontalDragging && HelpReplyTextCardStackPlan.shouldClear(dragOffset, metrics)) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    dragOffset = 0f
                    onClearSource()
                } else {
                    animateBackToNewest()
                }
                // Called on every release so that click listeners and accessibility click events
                // still fire.
                performClick()
                true
            }
            // A cancelled gesture never clears; it only settles back.
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                animateBackToNewest()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * With no offset there is nothing to animate, so the pose is only refreshed. Otherwise
     * availableHistoryDistance is kept so that the review position eases back in step with
     * dragOffset.
     */
    private fun animateBackToNewest() {
        if (dragOffset == 0f) {
            updateCardPoses()
            return
        }
        settleAnimator?.cancel()
        cancelPostedPoseUpdate()
        settleAnimator = ValueAnimator.ofFloat(dragOffset, 0f).apply {
            duration = metrics.settleDurationMs
            interpolator = PathInterpolator(0.22f, 0.80f, 0.25f, 1f)
            addUpdateListener {
                dragOffset = it.animatedValue as Float
                updateCardPoses()
            }
            start()
        }
    }

    private fun updateCardPoses() {
        // Poses need a laid-out size and at least one item.
        if (width <= 0 || height <= 0 || sourceItems.isEmpty()) return
        val deleteAmount = HelpReplyTextCardStackPlan.deleteAmount(dragOffset, metrics)
        val reviewPosition = HelpReplyTextCardStackPlan.reviewPosition(
            rightDragOffset = dragOffset,
            availableHistoryDistance = availableHistoryDistance,
            itemCount = sourceItems.size,
        )
        val poses = HelpReplyTextCardStackPlan.poses(
            itemCount = sourceItems.size,
            width = width.toFloat(),
            reviewPosition = reviewPosition,
            deleteAmount = deleteAmount,
            metrics = metrics,
        )
        val reviewDepth = HelpReplyTextCardStackPlan.reviewDepth(reviewPosition, sourceItems.size)
        // Drawing order is rebuilt only when the review depth changes. Sorting poses by ascending
        // drawOrder gives the back-to-front id list.
        if (appliedReviewDepthForDrawingOrder != reviewDepth) {
            val orderedIds = poses
                .sortedBy { it.drawOrder }
                .map { sourceItems[it.itemIndex].id }
            if (applyCardDrawingOrder(orderedIds)) {
                appliedReviewDepthForDrawingOrder = reviewDepth
            }
        }
        poses.forEach { pose ->
            val item = sourceItems[pose.itemIndex]
            val view = cardViewsById[item.id] ?: return@forEach
            val hasForegroundEmphasis = pose.foregroundEmphasis > 0f
            view.translationX = pose.left
            view.translationY = pose.top
            // With pose width 250.6 in a 400-pixel view, the clip is Rect(0, 0, 251, height); a
            // clip equal to the full width removes clipping altogether.
            val clipWidth = pose.width.roundToInt().coerceIn(1, width)
            // put returns the previous value, so a new Rect is created only when the width
            // changes.
            if (cardClipWidthsById.put(item.id, clipWidth) != clipWidth) {
                view.clipBounds = if (clipWidth == width) {
                    null
                } else {
                    Rect(0, 0, clipWidth, height)
                }
            }
            // Emphasized cards are always fully opaque, whatever alpha the pose gives.
            view.alpha = if (hasForegroundEmphasis) 1f else pose.alpha
            val baseShadeStyle = interpolateCardPaintStyle(
                cardPaintStyle(pose.backgroundFromRole),
                cardPaintStyle(pose.backgroundToRole),
                pose.backgroundProgress,
            )
            // Foreground emphasis forces an opaque fill, and reviewed emphasis blends the fill
            // toward opaque by the same fraction.
            val shadeStyle = when {
                hasForegroundEmphasis -> baseShadeStyle.copy(
                    fill = opaque(baseShadeStyle.fill),
                )
                pose.reviewedSurfaceEmphasis > 0f -> baseShadeStyle.copy(
                    fill = interpolateColor(
                        baseShadeStyle.fill,
                        opaque(baseShadeStyle.fill),
                        pose.reviewedSurfaceEmphasis,
                    ),
                )
                else -> baseShadeStyle
            }
            val previousShadeStyle = cardPaintStylesById.put(item.id, shadeStyle)
            if (previousShadeStyle != shadeStyle) {
                (view.background as? GradientDrawable)?.let { drawable ->
                    if (previousShadeStyle?.fill != shadeStyle.fill) {
                        drawable.setColor(shadeStyle.fill)
                    }
                    if (previousShadeStyle?.stroke != shadeStyle.stroke) {
                        drawable.setStroke(dp(1), shadeStyle.stroke)
                    }
                }
            }
            // The accent follows whichever pose is currently foreground, not the card that was
            // newest at submit.
            val accentAlpha = if (sourceItems.size > 1 && pose.isForeground) 255 else 0
            if (cardAccentAlphasById.put(item.id, accentAlpha) != accentAlpha) {
                view.foreground?.alpha = accentAlpha
            }
        }
        updateDeletePanel(deleteAmount)
        updateProgressIndicator()
    }

    /**
     * Builds child indices as panel, cards back to front, then spinner. If any child is missing or
     * repeated, the order is cleared and false is returned, so the caller does not record the
     * depth and tries again on the next pass. invalidate runs only when the order changes.
     */
    private fun applyCardDrawingOrder(cardItemIdsBackToFront: List<String>): Boolean {
        val order = mutableListOf<Int>()
        fun addChild(child: View) {
            val index = indexOfChild(child)
            if (index >= 0) {
                order += index
            }
        }

        addChild(deletePanel)
        cardItemIdsBackToFront.forEach { itemId ->
            cardViewsById[itemId]?.let(::addChild)
        }
        addChild(generationProgress)
        if (order.size != childCount || order.toSet().size != childCount) {
            childDrawingOrder = intArrayOf()
            return false
        }
        val nextOrder = order.toIntArray()
        if (!nextOrder.contentEquals(childDrawingOrder)) {
            childDrawingOrder = nextOrder
            invalidate()
        }
        return true
    }

    private fun requestCardPoseUpdate() {
        // A detached view is updated at once instead of posting to the animation queue.
        if (!isAttachedToWindow) {
            updateCardPoses()
            return
        }
        if (poseUpdatePosted) return
        poseUpdatePosted = true
        // The epoch is captured at post time; if cancelPostedPoseUpdate bumps it in the meantime,
        // the runnable returns without updating.
        val updateEpoch = poseUpdateEpoch
        postOnAnimation {
            if (updateEpoch != poseUpdateEpoch) return@postOnAnimation
            poseUpdatePosted = false
            updateCardPoses()
        }
    }

    private fun cancelPostedPoseUpdate() {
        poseUpdateEpoch += 1
        poseUpdatePosted = false
    }

    private fun updateProgressIndicator() {
        // Visibility is written only when it changes, since this runs on every pose pass.
        val visibility = if (isGenerating()) VISIBLE else GONE
        if (generationProgress.visibility != visibility) {
            generationProgress.visibility = visibility
        }
    }

    private fun updateDeletePanel(deleteAmount: Float) {
        if (deleteAmount <= 0f) {
            deletePanel.visibility = INVISIBLE
            return
        }
        val panelWidth = HelpReplyTextCardStackPlan.deletePanelWidth(deleteAmount, metrics)
        // At half the clear threshold, armedProgress is 0.5, so the gradient alphas are 56+65=121
        // and 160+48=208.
        val armedProgress = (deleteAmount / metrics.clearThreshold).coerceIn(0f, 1f)
        deletePanel.visibility = VISIBLE
        val params = deletePanel.layoutParams as LayoutParams
        params.width = max(1, panelWidth.roundToInt())
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.END
        deletePanel.layoutParams = params
        deletePanel.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                withAlpha(colors.danger, 56 + (armedProgress * 130f).roundToInt()),
                withAlpha(colors.danger, 160 + (armedProgress * 95f).roundToInt()),
            ),
        ).apply {
            cornerRadius = metrics.cornerRadius
        }
        // The icon stays invisible until deleteAmount passes gestureSlop and reaches full opacity
        // at clearThreshold.
        deleteIcon.alpha =
            ((deleteAmount - metrics.gestureSlop) / (metrics.clearThreshold - metrics.gestureSlop))
                .coerceIn(0f, 1f)
        deleteIcon.setColorFilter(colors.keyboardInk)
        deletePanel.requestLayout()
    }

    /**
     * Foreground uses the key color with a transparent stroke in both themes. The other roles
     * replace the key's alpha, with lower fill alphas in the light theme.
     */
    private fun cardPaintStyle(role: HelpReplyTextCardRole): HelpReplyTextCardPaintStyle =
        if (colors.isDark) {
            when (role) {
                HelpReplyTextCardRole.Foreground ->
                    HelpReplyTextCardPaintStyle(colors.key, colors.transparent)
                HelpReplyTextCardRole.Previous -> HelpReplyTextCardPaintStyle(
                    fill = withAlpha(colors.key, 224),
                    stroke = withAlpha(colors.keyboardStroke, 204),
                )
                HelpReplyTextCardRole.Older -> HelpReplyTextCardPaintStyle(
                    fill = withAlpha(colors.key, 200),
                    stroke = withAlpha(colors.keyboardStroke, 168),
                )
                HelpReplyTextCardRole.Reviewed -> HelpReplyTextCardPaintStyle(
                    fill = withAlpha(colors.key, 216),
                    stroke = withAlpha(colors.keyboardStroke, 184),
                )
            }
        } else {
            when (role) {
                HelpReplyTextCardRole.Foreground ->
                    HelpReplyTextCardPaintStyle(colors.key, colors.transparent)
                HelpReplyTextCardRole.Previous -> HelpReplyTextCardPaintStyle(
                    fill = withAlpha(colors.key, 166),
                    stroke = withAlpha(colors.keyboardStroke, 204),
                )
                HelpReplyTextCardRole.Older -> HelpReplyTextCardPaintStyle(
                    fill = withAlpha(colors.key, 117),
                    stroke = withAlpha(colors.keyboardStroke, 168),
                )
                HelpReplyTextCardRole.Reviewed -> HelpReplyTextCardPaintStyle(
                    fill = withAlpha(colors.key, 176),
                    stroke = withAlpha(colors.keyboardStroke, 184),
                )
            }
        }

    private fun interpolateCardPaintStyle(
        from: HelpReplyTextCardPaintStyle,
        to: HelpReplyTextCardPaintStyle,
        progress: Float,
    ): HelpReplyTextCardPaintStyle =
        HelpReplyTextCardPaintStyle(
            fill = interpolateColor(from.fill, to.fill, progress),
            stroke = interpolateColor(from.stroke, to.stroke, progress),
        )

    private fun cardBackground(style: HelpReplyTextCardPaintStyle): GradientDrawable =
        GradientDrawable().apply {
            setColor(style.fill)
            cornerRadius = metrics.cornerRadius
            setStroke(dp(1), style.stroke)
        }

    /**
     * Each ARGB channel is blended linearly; for example, alpha 117 blended toward 255 at progress
     * 0.5 gives 117+69=186.
     */
    private fun interpolateColor(from: Int, to: Int, progress: Float): Int {
        val normalizedProgress = progress.coerceIn(0f, 1f)
        fun channel(shift: Int): Int {
            val source = (from ushr shift) and 0xFF
            val target = (to ushr shift) and 0xFF
            return (source + ((target - source) * normalizedProgress))
                .roundToInt()
                .coerceIn(0, 255)
        }
        return (channel(24) shl 24) or
            (channel(16) shl 16) or
            (channel(8) shl 8) or
            channel(0)
    }

    /**
     * Drawn as the card's foreground layer; updateCardPoses later switches its alpha between 0 and
     * 255.
     */
    private fun accentOutline(alpha: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(this@HelpReplyTextCardStackView.colors.transparent)
            cornerRadius = metrics.cornerRadius
            setStroke(dp(1), this@HelpReplyTextCardStackView.colors.sourceStroke)
            this.alpha = alpha
        }

    /**
     * Rounds to the nearest pixel: at density 2.75, 9 dp gives 24.75+0.5, which truncates to 25.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Keeps the RGB bits and replaces the alpha, so withAlpha(0x80112233, 224) gives 0xE0112233;
     * out-of-range alphas are clamped first.
     */
    private fun withAlpha(color: Int, alpha: Int): Int =
        (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    private fun opaque(color: Int): Int = withAlpha(color, 255)
}
