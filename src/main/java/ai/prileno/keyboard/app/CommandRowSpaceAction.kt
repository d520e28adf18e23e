/*
 * Submits a Space command to whichever gesture scope it is invoked with.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand

private object CommandRowSpaceAction : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(scope: KeyboardInputView.GestureScope) {
        scope.submit(InputCommand.Space)
    }
}
