/*
 * A RecyclerView that reports cancelled touch gestures. On ACTION_CANCEL it calls
 * onGestureCancelled, if one is set, before the normal dispatch, and still returns the superclass
 * result.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

internal class TemplateLayoutRecyclerView(context: Context) : RecyclerView(context) {
    var onGestureCancelled: (() -> Unit)? = null

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) onGestureCancelled?.invoke()
        return super.dispatchTouchEvent(event)
    }
}
