/*
 * Vertical LinearLayout that lets children draw outside its bounds and lets touches split across
 * children. It calls beforeMeasureWidthChange with each new exact, positive width before its
 * children are measured, so the callback can adjust them for that width.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.widget.LinearLayout

class KeyboardDeckContainer(
    context: Context,
    private val beforeMeasureWidthChange: (Int) -> Unit,
) : LinearLayout(context) {
    /**
     * -1 means no width has been applied yet, so the first exact measure always triggers the
     * callback.
     */
    private var appliedWidthPx = -1

    init {
        orientation = VERTICAL
        clipChildren = false
        clipToPadding = false
        isMotionEventSplittingEnabled = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec)
        val measuredWidthPx = MeasureSpec.getSize(widthMeasureSpec)
        // Notify once per new exact width, before the children are measured.
        if (
            measuredWidthMode == MeasureSpec.EXACTLY &&
            measuredWidthPx > 0 &&
            measuredWidthPx != appliedWidthPx
        ) {
            beforeMeasureWidthChange(measuredWidthPx)
            appliedWidthPx = measuredWidthPx
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
