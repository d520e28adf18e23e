/*
 * A contract for checking install permission and for launching installation of an already verified
 * APK.
 */
package ai.prileno.keyboard.app

interface AppUpdateApkInstaller {
  fun canRequestPackageInstalls(): Boolean
  fun launch(apk: VerifiedApk): ApkInstallLaunchResult
}
