/*
 * Resumes a pending installer, using the test starter when one is set and the activity's own
 * resume otherwise.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityPendingInstallerResumeFallback(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.pendingInstallerResumeStarterForTest?.invoke()
            ?: activity.startPendingInstallerResume()
    }
}
