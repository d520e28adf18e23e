/*
 * Groups an install target, a VerifiedApk and the fromBuild number into one prepared update.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateInstallTarget

data class PreparedAppUpdate(
    val target: AppUpdateInstallTarget,
    val apk: VerifiedApk,
    val fromBuild: Long,
)
