/*
 * Reports whether the stored pending install is awaiting permission; with no stored record the
 * check is false.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityAwaitingPermissionCheck(
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean =
        activity.pendingInstallStore.load()?.state == PendingInstallState.AwaitingPermission
}
