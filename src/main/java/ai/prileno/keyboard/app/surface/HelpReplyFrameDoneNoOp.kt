/*
 * Frame-done callback whose invocation has no effect.
 */
package ai.prileno.keyboard.app.surface

private object HelpReplyFrameDoneNoOp : () -> Unit {
    override fun invoke() {
    }
}
