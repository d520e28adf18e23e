/*
 * Cancels a comma/period long press: it always removes the pending long-press callback. Only while
 * it is still the current cancel action does it also clear the shared gesture, unpress the view
 * and hide the popup if one exists.
 */
package ai.prileno.keyboard.app

import android.view.View
import kotlin.jvm.internal.Ref

private class CommaPeriodCancelAction(
    private val controller: KeyFaceViewController,
    private val longPressRunnable: Runnable,
    private val cancelCurrent: Ref.ObjectRef<Function0<Unit>?>,
    private val cancel: Ref.ObjectRef<(() -> Unit)?>,
    private val gesture: Ref.ObjectRef<KeyFaceViewController.CommaPeriodGesture?>,
    private val view: View,
    private val popup: KeyFaceViewController.CommaPeriodPopupView?
) : Function0<Unit> {
    override fun invoke() {
        controller.mainHandler.removeCallbacks(longPressRunnable)
        val cancelAction = cancel.element
            ?: throw UninitializedPropertyAccessException("lateinit property cancel has not been initialized")
        // Reference equality lets an older press's cancel leave a newer gesture untouched.
        if (cancelCurrent.element === cancelAction) {
            cancelCurrent.element = null
            gesture.element = null
            view.isPressed = false
            popup?.hide()
        }
    }
}
