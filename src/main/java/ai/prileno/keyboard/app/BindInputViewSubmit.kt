package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.InputCommand
import ai.prileno.keyboard.rime.ime.DocumentSessionId

/**
 * Routes the input view's submit bridge into the service's submit path
 * and returns the service's verdict.
 */
internal class BindInputViewSubmit(
    private val service: AgentKeyboardImeService,
) : (DocumentSessionId, InputCommand, (CommandResult) -> Unit) -> Boolean {
    /**
     * Returns the service's Boolean unchanged and passes completion through; this class never
     * invokes completion itself.
     */
    override fun invoke(
        sessionId: DocumentSessionId,
        command: InputCommand,
        completion: (CommandResult) -> Unit,
    ): Boolean = service.submitFromView(sessionId, command, completion)
}
