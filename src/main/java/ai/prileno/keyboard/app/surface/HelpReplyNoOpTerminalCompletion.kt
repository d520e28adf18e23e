/*
 * Callback with no effect; invoking it simply returns Unit.
 */
package ai.prileno.keyboard.app.surface

private object HelpReplyNoOpTerminalCompletion :
    () -> Unit {
    override fun invoke() = Unit
}
