package ai.prileno.keyboard.app

/**
 * Wraps confirmTemplateLayoutReset so it can be passed where () -> Unit is expected.
 */
internal class ConfirmTemplateLayoutResetAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.confirmTemplateLayoutReset()
    }
}
