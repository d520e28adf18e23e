package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.CommandResult

/**
 * Drops the command result; no further work runs after this submit.
 */
private object SubmitViewResultSink : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) = Unit
}
