/*
 * Cancels a held backspace: it always drops the pending repeat from the main handler, then resets
 * the shared press state only while it is still the current cancel action.
 */
package ai.prileno.keyboard.app

import android.view.View
import kotlin.jvm.internal.Ref

private class BackspaceCancelAction(
    private val controller: KeyFaceViewController,
    private val repeatRunnable: Runnable,
    private val cancelCurrent: Ref.ObjectRef<Function0<Unit>?>,
    private val cancel: Ref.ObjectRef<(() -> Unit)?>,
    private val active: Ref.BooleanRef,
    private val view: View
) : Function0<Unit> {
    override fun invoke() {
        controller.mainHandler.removeCallbacks(repeatRunnable)
        val cancelAction = cancel.element
            ?: throw UninitializedPropertyAccessException("lateinit property cancel has not been initialized")
        // This identity check keeps a cancel left over from an earlier press from clearing a newer
        // press's state.
        if (cancelCurrent.element === cancelAction) {
            cancelCurrent.element = null
            active.element = false
            view.isPressed = false
        }
    }
}
