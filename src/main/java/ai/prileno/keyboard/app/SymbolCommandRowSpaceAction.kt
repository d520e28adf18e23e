/*
 * Submits a Space command to the gesture scope passed at invocation.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand

private object SymbolCommandRowSpaceAction : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(scope: KeyboardInputView.GestureScope) {
        scope.submit(InputCommand.Space)
    }
}
