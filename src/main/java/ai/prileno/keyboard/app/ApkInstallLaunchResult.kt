/*
 * Which screen ApkInstaller.launch opened: unknown-app settings or the installer.
 */
package ai.prileno.keyboard.app

enum class ApkInstallLaunchResult {
    PermissionSettingsOpened,
    InstallerOpened,
}
