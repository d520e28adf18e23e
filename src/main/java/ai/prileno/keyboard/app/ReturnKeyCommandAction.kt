/*
 * Submits the Return key command to the gesture scope it is invoked with.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand

private object ReturnKeyCommandAction : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(scope: KeyboardInputView.GestureScope) {
        scope.submit(InputCommand.ReturnKey)
    }
}
