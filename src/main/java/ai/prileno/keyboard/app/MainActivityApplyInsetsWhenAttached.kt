/*
 * Requests window insets once, when a watched view attaches, then stops listening.
 */
package ai.prileno.keyboard.app

import android.view.View

@Suppress("UNUSED")
class MainActivityApplyInsetsWhenAttached internal constructor() :
    View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(attachedView: View) {
        // Unregistering first keeps later reattachments from requesting insets again.
        attachedView.removeOnAttachStateChangeListener(this)
        attachedView.requestApplyInsets()
    }

    override fun onViewDetachedFromWindow(detachedView: View) = Unit
}
