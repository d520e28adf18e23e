/*
 * Commits the fixed literal string given at construction through the invoking gesture scope.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand

private class ThirdRowCommitLiteralAction(
    private val value: String
) : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(scope: KeyboardInputView.GestureScope) {
        scope.submit(InputCommand.CommitLiteral(value))
    }
}
