package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.CommandResult

/**
 * Discards the command result, so nothing follows this submit.
 */
internal object SubmitCurrentResultSink : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) = Unit
}
