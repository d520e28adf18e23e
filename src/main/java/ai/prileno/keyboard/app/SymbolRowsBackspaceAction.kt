/*
 * Submits a single Backspace command to the gesture scope it receives.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand

private object SymbolRowsBackspaceAction : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(scope: KeyboardInputView.GestureScope) {
        scope.submit(InputCommand.Backspace)
    }
}
