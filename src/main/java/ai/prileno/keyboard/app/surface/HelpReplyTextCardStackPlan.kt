/*
 * Computes the layout of a horizontally swipeable card stack as pure functions of offsets and
 * sizes, keeping no state between calls. shouldBeginHorizontalDrag decides whether a drag counts
 * as horizontal. A rightward offset maps through availableHistoryDistance and reviewPosition to a
 * fractional review position. A leftward offset maps through deleteAmount and shouldClear. poses
 * blends two settled layouts, one at each whole depth around the review position, so cards glide
 * smoothly between steps.
 */
package ai.prileno.keyboard.app.surface

import kotlin.math.abs
import kotlin.math.floor

internal object HelpReplyTextCardStackPlan {
    /**
     * Horizontal travel must reach the slop and exceed vertical travel times horizontalBias. A
     * rightward drag (dx >= 0) is accepted only when more than one item exists. With Logical
     * metrics, dx 10 and dy 8 give 10 > 9.2, so the drag begins.
     */
    fun shouldBeginHorizontalDrag(
        dx: Float,
        dy: Float,
        itemCount: Int,
        metrics: HelpReplyTextCardStackMetrics,
    ): Boolean =
        abs(dx) >= metrics.gestureSlop &&
            abs(dx) > abs(dy) * metrics.horizontalBias &&
            (dx < 0f || itemCount > 1)

    /**
     * Measures the distance from the touch to the right edge, less one pixel and the slop. It is
     * floored at minimumHistoryDistance so a touch near the edge still has room. Width 400, downX
     * 100 and slop 8 give 291.
     */
    fun availableHistoryDistance(
        width: Float,
        downX: Float,
        metrics: HelpReplyTextCardStackMetrics,
    ): Float =
        maxOf(
            metrics.minimumHistoryDistance,
            width - 1f - downX - metrics.gestureSlop,
        )

    /**
     * Maps the rightward offset linearly onto 0..itemCount-1, and leftward offsets give 0. With 4
     * items, distance 300 and offset 150, the position is 0.5 * 3 = 1.5.
     */
    fun reviewPosition(
        rightDragOffset: Float,
        availableHistoryDistance: Float,
        itemCount: Int,
    ): Float {
        // With one item or no usable distance there is nothing to review, and this check also
        // avoids dividing by zero.
        if (itemCount <= 1 || availableHistoryDistance <= 0f) return 0f
        return (rightDragOffset.coerceAtLeast(0f) / availableHistoryDistance).coerceAtMost(1f) *
            (itemCount - 1).toFloat()
    }

    /**
     * The upper bound is floored at 0 so that itemCount 0 yields the range 0..0 rather than an
     * invalid one that coerceIn would reject.
     */
    fun reviewDepth(
        reviewPosition: Float,
        itemCount: Int,
    ): Int = floor(reviewPosition).toInt()
        .coerceIn(0, (itemCount - 1).coerceAtLeast(0))

    /**
     * Returns the leftward drag magnitude capped at maximumDeleteOffset; rightward drags give 0.
     */
    fun deleteAmount(
        dragOffset: Float,
        metrics: HelpReplyTextCardStackMetrics,
    ): Float = (-dragOffset).coerceAtLeast(0f).coerceAtMost(metrics.maximumDeleteOffset)

    /**
     * Triggers only once the drag is at least clearThreshold to the left, which in Logical is less
     * than the delete cap.
     */
    fun shouldClear(
        dragOffset: Float,
        metrics: HelpReplyTextCardStackMetrics,
    ): Boolean = dragOffset <= -metrics.clearThreshold

    fun deletePanelWidth(
        deleteAmount: Float,
        metrics: HelpReplyTextCardStackMetrics,
    ): Float {
        // The inset scales with height against its logical 51. At density 2 it is 20, so
        // deleteAmount 50 gives a panel of 70.
        val panelInset = metrics.height * 10f / 51f
        return (deleteAmount + panelInset).coerceAtMost(metrics.maximumDeleteOffset)
    }

    /**
     * Interpolates every card between the layouts at the two whole depths around reviewPosition,
     * so fractional positions yield in-between poses.
     */
    fun poses(
        itemCount: Int,
        width: Float,
        reviewPosition: Float,
        deleteAmount: Float,
        metrics: HelpReplyTextCardStackMetrics,
    ): List<HelpReplyTextCardPose> {
        if (itemCount <= 0 || width <= 0f) return emptyList()
        // Cards shrink by the delete amount, but never below 1.
        val settledWidth = (width - deleteAmount).coerceAtLeast(1f)
        val maximumPosition = itemCount - 1
        val clampedPosition = reviewPosition.coerceIn(0f, maximumPosition.toFloat())
        // Position 1.4 gives lowerDepth 1, upperDepth 2 and progress 0.4. At the last position
        // both depths coincide, and lowerPoses is reused.
        val lowerDepth = floor(clampedPosition).toInt()
        val upperDepth = minOf(maximumPosition, lowerDepth + 1)
        val progress = clampedPosition - lowerDepth
        val lowerPoses = settledPoses(itemCount, settledWidth, lowerDepth, metrics)
        val upperPoses = if (upperDepth == lowerDepth) {
            lowerPoses
        } else {
            settledPoses(itemCount, settledWidth, upperDepth, metrics)
        }
        return lowerPoses.mapIndexed { index, lower ->
            val upper = upperPoses[index]
            // depth 0 is the item with the highest index. The last weight gives the card at
            // lowerDepth 1 - progress and the card at upperDepth progress, or 1 when both depths
            // coincide.
            val depth = maximumPosition - lower.itemIndex
            // Roles: the one for the current position, then the roles at the lower and upper settled depths.
            lower.copy(
                lower.itemIndex,
                lower.left.lerp(upper.left, progress),
                lower.width.lerp(upper.width, progress),
                lower.top.lerp(upper.top, progress),
                lower.height.lerp(upper.height, progress),
                lower.alpha.lerp(upper.alpha, progress),
                lower.drawOrder,
                when {
                    depth < lowerDepth -> HelpReplyTextCardRole.Reviewed
                    depth == lowerDepth -> HelpReplyTextCardRole.Foreground
                    depth == upperDepth -> HelpReplyTextCardRole.Previous
                    else -> HelpReplyTextCardRole.Older
                },
                lower.role,
                upper.role,
                progress,
                depth == lowerDepth,
                if (lowerDepth == upperDepth && depth == lowerDepth) 1f else if (depth == lowerDepth) 1f - progress else if (depth == upperDepth) progress else 0f,
                lower.reviewedSurfaceEmphasis.lerp(
                    upper.reviewedSurfaceEmphasis,
                    progress,
                ),
            )
        }
    }

    /**
     * Lays out all cards with exactly selectedDepth already reviewed. Reviewed cards sit
     * compressed at the right edge. The rest form a stack whose foreground is narrowed by
     * currentInset whenever anything lies behind it.
     */
    private fun settledPoses(
        itemCount: Int,
        width: Float,
        selectedDepth: Int,
        metrics: HelpReplyTextCardStackMetrics,
    ): List<HelpReplyTextCardPose> {
        // laterCount counts the foreground and every older card. With Logical metrics, width 300
        // and laterCount 2: foreground 276 wide, oldestWidth 288, stackRight 294. The foreground's
        // left is then 18 and the older card's left is 6.
        val laterCount = itemCount - selectedDepth
        val foregroundWidth = width - if (laterCount > 1) metrics.currentInset else 0f
        val foregroundOffset = if (laterCount <= 1) {
            0f
        } else if (laterCount == 2) {
            metrics.previousReveal
        } else {
            minOf(metrics.currentInset, metrics.previousReveal + (laterCount - 2) * metrics.revealStep)
        }
        val oldestWidth = minOf(width, maxOf(0f, foregroundWidth + foregroundOffset))
        // Unreviewed cards share this right edge and widen from the foreground toward the oldest one.
        val stackRight = (width + oldestWidth) / 2f
        // This is at least 1 so the width fraction below never divides by zero.
        val stackedCardCount = maxOf(laterCount - 1, 1)

        return (0 until itemCount).map { depth ->
            val itemIndex = itemCount - 1 - depth
            if (depth < selectedDepth) {
                // pastDepth 0 is the most recently reviewed card: fully opaque, emphasised, and
                // settledCardWidth in from the right edge. Earlier ones fade toward 0.42 and step
                // further left.
                val pastDepth = selectedDepth - depth - 1
                val laneScale = metrics.height / 51f
                // The spread of reviewed edges is zero for one reviewed card, otherwise 12 + 2 *
                // selectedDepth scaled units, capped at 26. At selectedDepth 3 it is 18, split
                // into steps of 9.
                val compressedSpan = if (selectedDepth <= 1) {
                    0f
                } else {
                    minOf(
                        26f * laneScale,
                        12f * laneScale + (selectedDepth * 2f * laneScale),
                    )
                }
                val compressedStep = compressedSpan / maxOf(selectedDepth - 1, 1)
                HelpReplyTextCardPose(
                    itemIndex,
                    width - metrics.settledCardWidth - compressedStep * pastDepth.toFloat(),
                    width,
                    0f,
                    metrics.height,
                    if (pastDepth == 0) 1f else maxOf(0.42f, 0.68f - pastDepth * 0.015f),
                    160 - pastDepth,
                    HelpReplyTextCardRole.Reviewed,
                    HelpReplyTextCardRole.Reviewed,
                    HelpReplyTextCardRole.Reviewed,
                    0f,
                    false,
                    0f,
                    if (pastDepth == 0) 1f else 0f,
                )
            } else {
                val laterDepth = depth - selectedDepth
                val cardWidth: Float
                val z: Int
                if (laterDepth == 0) {
                    cardWidth = foregroundWidth
                    z = 200
                } else {
                    // Cards behind the foreground widen linearly toward oldestWidth; the oldest
                    // one has fraction 1.
                    val fraction = laterDepth.toFloat() / stackedCardCount
                    cardWidth = foregroundWidth + (oldestWidth - foregroundWidth) * fraction
                    // Draw order falls by one per step back from 190, keeping these cards under
                    // the foreground's 200.
                    z = 190 - laterDepth + 1
                }
                val role = when (laterDepth) {
                    0 -> HelpReplyTextCardRole.Foreground
                    1 -> HelpReplyTextCardRole.Previous
                    else -> HelpReplyTextCardRole.Older
                }
                HelpReplyTextCardPose(
                    itemIndex,
                    stackRight - cardWidth,
                    maxOf(1f, cardWidth),
                    0f,
                    metrics.height,
                    1f,
                    z,
                    role,
                    role,
                    role,
                    0f,
                    laterDepth == 0,
                    0f,
                    0f,
                )
            }
        }
    }

    /**
     * Interpolates linearly: fraction 0 returns this value, and 1 returns end.
     */
    private fun Float.lerp(end: Float, fraction: Float): Float = this + (end - this) * fraction
}
