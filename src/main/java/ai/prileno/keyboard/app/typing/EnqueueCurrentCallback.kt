package ai.prileno.keyboard.app.typing

/**
 * One stateless shared instance; every CommandResult variant, including Rejected, is dropped.
 */
internal object EnqueueCurrentCallback : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) {
        // The result is intentionally ignored.
    }
}
