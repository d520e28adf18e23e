package ai.prileno.keyboard.app

/**
 * Wraps loadTemplateLayout so it can be passed where () -> Unit is expected.
 */
internal class LoadTemplateLayoutAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.loadTemplateLayout()
    }
}
