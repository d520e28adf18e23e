/*
 * Checks on each call, using a fresh installer, whether package installs may be requested.
 */
package ai.prileno.keyboard.app

@Suppress("UNUSED_PARAMETER")
internal class MainActivityPackageInstallPermissionCheck(
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean =
        ApkInstaller(activity).canRequestPackageInstalls()
}
