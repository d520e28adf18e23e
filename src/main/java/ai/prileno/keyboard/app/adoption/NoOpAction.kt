package ai.prileno.keyboard.app.adoption

/** Action that does nothing. */
internal object NoOpAction : () -> Unit {
    /**
     * Has no side effects, so repeated calls change nothing.
     */
    override fun invoke() = Unit
}
