/*
 * Forwards the header skip action to the supplied callback.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityOnboardingHeaderSkip(
    private val onSkip: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSkip()
    }
}
