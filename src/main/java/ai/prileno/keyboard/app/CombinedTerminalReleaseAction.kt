package ai.prileno.keyboard.app

/**
 * Runs all releases in order as one action. Each step runs even if an
 * earlier one throws, and the first failure is rethrown afterwards.
 */
internal class CombinedTerminalReleaseAction(
    private val releases: Array<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        var failure: Throwable? = null
        for (release in releases) {
            try {
                release()
            } catch (throwable: Throwable) {
                // Only the first failure is kept; later ones are dropped, not added as suppressed.
                if (failure == null) {
                    failure = throwable
                }
            }
        }
        failure?.let { throw it }
    }
}
