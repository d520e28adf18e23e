package ai.prileno.keyboard.app.typing

/**
 * One stateless shared instance; every CommandResult variant, including StaleSession, is
 * discarded.
 */
internal object ResetCompositionCallback : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) {
        // The result is intentionally ignored.
    }
}
