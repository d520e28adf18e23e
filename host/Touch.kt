// A finger on the screen, for the start (host/Start.kt): the host's part.
package host

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager.LayoutParams

/**
 * Touches the centre of [view] as the system delivers a finger's touch: to the topmost of [windows] (bottom first) that
 * takes it there, a modal one wherever it is, another where it covers the spot. Down, held [holdMs] ms, moved by
 * [dx], [dy] px in small steps, and up; [pass] lets that much time go by on the app's clock.
 */
internal fun touch(view: View, windows: List<View>, pass: (Long) -> Unit, holdMs: Long = 60, dx: Float = 0f, dy: Float = 0f) {
    val at = IntArray(2).also(view::getLocationOnScreen)
    val x = at[0] + view.width / 2f
    val y = at[1] + view.height / 2f
    val window = windows.map { it.rootView }.lastOrNull { it.takesTouch(x, y) } ?: view.rootView
    val origin = IntArray(2).also(window::getLocationOnScreen)
    val downTime = SystemClock.uptimeMillis()
    fun send(action: Int, fraction: Float) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x - origin[0] + dx * fraction, y - origin[1] + dy * fraction, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        window.dispatchTouchEvent(event)
        event.recycle()
    }
    send(MotionEvent.ACTION_DOWN, 0f)
    pass(holdMs)
    if (dx != 0f || dy != 0f) {
        for (step in 1..MOVE_STEPS) {
            send(MotionEvent.ACTION_MOVE, step / MOVE_STEPS.toFloat())
            pass(20)
        }
    }
    send(MotionEvent.ACTION_UP, 1f)
}

private fun View.takesTouch(x: Float, y: Float): Boolean {
    val flags = (layoutParams as? LayoutParams)?.flags ?: 0
    if (flags and LayoutParams.FLAG_NOT_TOUCHABLE != 0) return false
    val at = IntArray(2).also(::getLocationOnScreen)
    return flags and LayoutParams.FLAG_NOT_TOUCH_MODAL == 0 || x >= at[0] && x < at[0] + width && y >= at[1] && y < at[1] + height
}

private const val MOVE_STEPS = 12
