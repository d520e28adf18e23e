/*
 * Lays out up to three image tiles side by side in equal-width slots and lets the user reorder
 * them, either by long-pressing a tile's drag handle and sliding sideways, or through
 * accessibility scroll actions. A press on a handle is intercepted and starts a Session in
 * Tracking. The armDrag callback then lifts the tile into Armed after the long-press timeout.
 * Horizontal movement past the touch slop enters Dragging, where updateDrag previews the drop by
 * shifting tiles. The strip never reorders its own tile list: it only reports moves through
 * onMove, and a new order appears when submitTiles is called again. resetSession is the shared
 * teardown for every exit path.
 */
package ai.prileno.keyboard.app.surface

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs

internal class HelpReplyImageReorderStrip(
    context: Context,
    private val canInteract: () -> Boolean,
    private val onMove: (imageId: String, fromIndex: Int, toIndex: Int) -> Unit,
) : ViewGroup(context) {

    /**
     * A press may start only inside dragHandle and outside every excludedTouchTargets view. Both
     * must sit below root in the view tree, because containsPoint returns false for views not
     * under the strip.
     */
    data class Tile(
        val id: String,
        val root: View,
        val dragHandle: View,
        val excludedTouchTargets: List<View> = emptyList(),
    )

    private enum class Phase { Tracking, Armed, Dragging }

    /**
     * downX and downY are in strip coordinates. targetIndex starts equal to originalIndex, so a
     * release without dragging reports no move.
     */
    private data class Session(
        val imageId: String,
        val originalIndex: Int,
        val downX: Float,
        val downY: Float,
        var phase: Phase = Phase.Tracking,
        var targetIndex: Int = originalIndex,
    )

    private val tiles = mutableListOf<Tile>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private val liftZ = resources.displayMetrics.density * 4f
    /**
     * Rebuilt on every layout and empty before the first one, a case updateDrag guards against.
     */
    private var slotCenters = floatArrayOf()
    private var session: Session? = null
    /**
     * Runs once the long-press timeout passes. It does nothing if the session was cleared, has
     * already advanced, or interactions were disabled in the meantime.
     */
    private val armDrag = Runnable {
        val active = session ?: return@Runnable
        if (active.phase != Phase.Tracking || !interactionsEnabled()) return@Runnable
        active.phase = Phase.Armed
        tileAt(active.originalIndex)?.apply {
            scaleX = LIFT_SCALE
            scaleY = LIFT_SCALE
            translationZ = liftZ
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }

    init {
        // Lifted and translated tiles draw past their slot bounds, so clipping is turned off.
        clipChildren = false
        clipToPadding = false
        isClickable = true
    }

    fun submitTiles(newTiles: List<Tile>) {
        // Throws before any state changes, so a rejected list leaves the current tiles in place.
        require(newTiles.size <= MAX_TILES) { "Help Reply supports at most $MAX_TILES images" }
        // Resetting first restores the transforms on the old roots while they are still in tiles.
        resetSession()
        tiles.clear()
        tiles.addAll(newTiles)
        // Old roots are detached first, so resubmitting the same root views passes the parent
        // check below.
        removeAllViews()
        newTiles.forEach { tile ->
            require(tile.root.parent == null) { "A reorder tile root must not already have a parent" }
            addView(tile.root)
            installAccessibility(tile)
        }
        // Runs after all tiles are added because each description includes the total count.
        tiles.forEachIndexed { index, tile ->
            tile.root.contentDescription = accessibilityDescription(index)
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        for (index in 0 until childCount) {
            // Integer division spreads the rounding. For example, width 1000 with 3 children gives
            // slots 0–333, 333–666 and 666–1000.
            val start = width * index / childCount.coerceAtLeast(1)
            val end = width * (index + 1) / childCount.coerceAtLeast(1)
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(end - start, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // With the 1000-wide example, the centers are 166.5, 499.5 and 833.
        slotCenters = FloatArray(childCount)
        for (index in 0 until childCount) {
            val start = width * index / childCount.coerceAtLeast(1)
            val end = width * (index + 1) / childCount.coerceAtLeast(1)
            getChildAt(index).layout(start, 0, end, height)
            slotCenters[index] = (start + end) / 2f
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // A second finger cancels an active gesture. Returning true steals the stream, so children
        // receive a cancel.
        if (event.isSecondaryPointerTransition() && session != null) {
            resetSession()
            return true
        }
        return when (event.actionMasked) {
            // Intercepting the down only when it lands on a handle leaves other presses to the
            // children. Everything after an intercepted down is routed to onTouchEvent.
            MotionEvent.ACTION_DOWN -> beginTracking(event)
            else -> session != null
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val active = session ?: return false
        if (event.isSecondaryPointerTransition()) {
            resetSession()
            return true
        }
        // Losing permission mid-gesture ends it without calling onMove.
        if (!interactionsEnabled()) {
            resetSession()
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> Unit
            MotionEvent.ACTION_MOVE -> when (active.phase) {
                Phase.Tracking -> {
                    // Movement in any direction before the long press fires abandons the gesture
                    // until the next down.
                    if (abs(event.x - active.downX) > touchSlop ||
                        abs(event.y - active.downY) > touchSlop
                    ) {
                        resetSession()
                    }
                }
                Phase.Armed -> {
                    // Once armed, only horizontal distance counts, so vertical wobble does not
                    // start a drag.
                    if (abs(event.x - active.downX) > touchSlop) {
                        active.phase = Phase.Dragging
                        // Keeps ancestors such as a scroll container from taking over the drag.
                        // resetSession releases this lock.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        updateDrag(active, event.x)
                    }
                }
                Phase.Dragging -> updateDrag(active, event.x)
            }
            MotionEvent.ACTION_UP -> {
                // Values are copied before resetSession clears the session. onMove runs after the
                // visuals are reset, so the callback can safely call submitTiles.
                val moved = active.phase == Phase.Dragging &&
                    active.targetIndex != active.originalIndex
                val imageId = active.imageId
                val fromIndex = active.originalIndex
                val toIndex = active.targetIndex
                resetSession()
                if (moved) onMove(imageId, fromIndex, toIndex)
            }
            MotionEvent.ACTION_CANCEL -> resetSession()
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    override fun onDetachedFromWindow() {
        resetSession()
        super.onDetachedFromWindow()
    }

    private fun beginTracking(event: MotionEvent): Boolean {
        resetSession()
        if (!interactionsEnabled()) return false
        // The first tile whose handle contains the point wins.
        val index = tiles.indexOfFirst { it.contains(event.x, event.y) }
        if (index < 0) return false
        session = Session(tiles[index].id, index, event.x, event.y)
        postDelayed(armDrag, ViewConfiguration.getLongPressTimeout().toLong())
        return true
    }

    private fun Tile.contains(x: Float, y: Float): Boolean =
        !excludedTouchTargets.any { it.containsPoint(x, y) } && dragHandle.containsPoint(x, y)

    /**
     * Sums left and top from this view up to the strip to get its bounds in strip coordinates.
     * Translation and scale are not included.
     */
    private fun View.containsPoint(x: Float, y: Float): Boolean {
        var targetLeft = 0
        var targetTop = 0
        var current: View = this
        while (true) {
            targetLeft += current.left
            targetTop += current.top
            val parentView = current.parent as? View ?: return false
            current = parentView
            if (current === this@HelpReplyImageReorderStrip) break
        }
        return x >= targetLeft &&
            x < targetLeft + width &&
            y >= targetTop &&
            y < targetTop + height
    }

    private fun updateDrag(active: Session, pointerX: Float) {
        if (slotCenters.isEmpty()) return
        // The tile's center follows the pointer but is clamped to the outer slot centers. For
        // example, dragging tile 0 by +400 gives 166.5 + 400 = 566.5, the nearest center is 499.5,
        // and the target becomes 1.
        val movingCenter = (slotCenters[active.originalIndex] + pointerX - active.downX)
            .coerceIn(slotCenters.first(), slotCenters.last())
        val target = slotCenters.indices.minBy { abs(slotCenters[it] - movingCenter) }
        if (target != active.targetIndex) {
            active.targetIndex = target
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
        // Tiles between the original and target slots shift one slot toward the original, filling
        // the gap. In the example, tile 1 moves by 166.5 − 499.5 = −333. All other tiles return to
        // zero.
        tiles.indices.forEach { index ->
            val tile = tileAt(index) ?: return@forEach
            tile.translationX = when {
                index == active.originalIndex -> movingCenter - slotCenters[index]
                active.originalIndex < target && index in (active.originalIndex + 1)..target ->
                    slotCenters[index - 1] - slotCenters[index]
                active.originalIndex > target && index in target..(active.originalIndex - 1) ->
                    slotCenters[index + 1] - slotCenters[index]
                else -> 0f
            }
        }
    }

    private fun installAccessibility(tile: Tile) {
        tile.root.accessibilityDelegate = object : AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // The index is looked up at query time, so the description and actions follow the
                // current list.
                val index = tiles.indexOfFirst { it.root === host }
                if (index < 0) return
                host.contentDescription = accessibilityDescription(index)
                if (!interactionsEnabled()) return
                // Backward is offered only when the tile is not first, and forward only when it is
                // not last.
                if (index > 0) {
                    info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                            "向前移动",
                        )
                    )
                }
                if (index < tiles.lastIndex) {
                    info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                            "向后移动",
                        )
                    )
                }
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                arguments: Bundle?,
            ): Boolean {
                val index = tiles.indexOfFirst { it.root === host }
                val target = when (action) {
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> index + 1
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> index - 1
                    else -> return super.performAccessibilityAction(host, action, arguments)
                }
                // Fails when interactions are disabled, the host is unknown, or the target is off
                // either end. The strip itself does not reorder.
                if (!interactionsEnabled() || index < 0 || target !in tiles.indices) return false
                onMove(tiles[index].id, index, target)
                return true
            }
        }
    }

    /**
     * The drag hint is appended only while interactions are enabled.
     */
    private fun accessibilityDescription(index: Int): String =
        "帮回图片，第 ${index + 1} 张，共 ${tiles.size} 张。${if (interactionsEnabled()) "可拖动排序" else ""}"

    /**
     * With fewer than two tiles there is nothing to reorder, so touch and accessibility actions
     * both stay off.
     */
    private fun interactionsEnabled(): Boolean =
        isEnabled && canInteract() && tiles.size > 1

    private fun MotionEvent.isSecondaryPointerTransition(): Boolean =
        actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
            actionMasked == MotionEvent.ACTION_POINTER_UP

    private fun tileAt(index: Int): View? = tiles.getOrNull(index)?.root

    /**
     * Safe to call repeatedly. It is used on submit, down, up, cancel, extra pointers, permission
     * loss and detach, and it cancels any pending arm callback.
     */
    private fun resetSession() {
        removeCallbacks(armDrag)
        parent?.requestDisallowInterceptTouchEvent(false)
        session = null
        tiles.forEach { tile ->
            tile.root.translationX = 0f
            tile.root.translationZ = 0f
            tile.root.scaleX = 1f
            tile.root.scaleY = 1f
        }
    }

    private companion object {
        /**
         * Enforced by the require in submitTiles.
         */
        const val MAX_TILES = 3
        const val LIFT_SCALE = 1.04f
    }
}
