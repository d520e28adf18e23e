/*
 * Record of a pending update install: target, verified APK path, starting build, state and success
 * event id.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateInstallTarget

internal data class PendingAppUpdateInstall(
    val target: AppUpdateInstallTarget,
    val verifiedApkPath: String,
    val fromBuild: Long,
    val state: PendingInstallState,
    val successEventId: String,
)
