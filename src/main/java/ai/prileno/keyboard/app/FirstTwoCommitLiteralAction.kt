/*
 * Submits a literal commit of the fixed string given at construction to the invoking gesture
 * scope.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.InputCommand

private class FirstTwoCommitLiteralAction(
    private val value: String
) : Function1<KeyboardInputView.GestureScope, Unit> {
    override fun invoke(scope: KeyboardInputView.GestureScope) {
        scope.submit(InputCommand.CommitLiteral(value))
    }
}
