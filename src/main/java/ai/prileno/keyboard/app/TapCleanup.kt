/*
 * Ends a tap: it ends the gesture if the press is still active, then always unpresses the view and
 * runs any pending preview cleanup.
 */
package ai.prileno.keyboard.app

import android.view.View
import kotlin.jvm.internal.Ref

private class TapCleanup(
    private val active: Ref.BooleanRef,
    private val scope: KeyboardInputView.GestureScope?,
    private val cancel: Ref.ObjectRef<(() -> Unit)?>,
    private val view: View,
    private val previewCleanup: Ref.ObjectRef<(() -> Unit)?>
) : Function0<Unit> {
    override fun invoke() {
        // The active flag means the gesture is ended at most once per press, even if cleanup runs
        // again.
        if (active.element) {
            active.element = false
            scope?.endGesture(
                cancel.element
                    ?: throw UninitializedPropertyAccessException("lateinit property cancel has not been initialized")
            )
        }
        view.isPressed = false
        previewCleanup.element?.invoke()
        // Cleared so that a second call skips the preview cleanup.
        previewCleanup.element = null
    }
}
