package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.typing.CommandResult

/**
 * The result is ignored; this submit has no completion step.
 */
private object SubmitFeatureResultSink : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) = Unit
}
