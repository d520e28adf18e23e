/*
 * Completion callback that does nothing when it is invoked.
 */
package ai.prileno.keyboard.app.surface

private object HelpReplyNoOpCompletion :
    () -> Unit {
    override fun invoke() = Unit
}
