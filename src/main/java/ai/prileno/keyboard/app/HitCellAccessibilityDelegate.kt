/*
 * Reports the host frame's full size as the accessibility node bounds, both in parent coordinates
 * and at the host's on-screen location.
 */
package ai.prileno.keyboard.app

import android.graphics.Rect
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout

private class HitCellAccessibilityDelegate(
    private val host: FrameLayout
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Uses the constructor's host, not the host argument.
        info.setBoundsInParent(Rect(0, 0, this.host.getWidth(), this.host.getHeight()))
        // For example, a host at (10, 500) sized 100x80 yields screen bounds (10, 500, 110, 580).
        val location = IntArray(2).also { this.host.getLocationOnScreen(it) }
        info.setBoundsInScreen(
            Rect(
                location[0],
                location[1],
            location[0] + this.host.getWidth(),
            location[1] + this.host.getHeight()
            )
        )
    }
}
