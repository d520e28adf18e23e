/*
 * Auto-repeats Backspace while a key is held, submitting one command per run and rescheduling
 * itself after the plan's repeat interval.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand
import kotlin.jvm.internal.Ref

private class BackspaceRepeatRunnable(
    private val active: Ref.BooleanRef,
    private val scope: KeyboardInputView.GestureScope?,
    private val controller: KeyFaceViewController
) : Runnable {
    override fun run() {
        if (!active.element) return
        if (scope == null || !scope.isCurrent() || !scope.submit(InputCommand.Backspace)) return
        // Checked again after submitting, so no repeat is scheduled once the hold has ended or the
        // scope stops being current.
        if (!active.element || !scope.isCurrent()) return
        controller.mainHandler.postDelayed(this, controller.backspaceRepeatPlan.repeatIntervalMs)
    }
}
