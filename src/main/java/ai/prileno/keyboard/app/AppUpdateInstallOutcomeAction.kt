/*
 * Applies a finished update-install launch to the activity's update UI. On failure it clears the
 * progress and sets an error message; on success it sets progress to 100 and a message that
 * depends on the launch result. While a forced update is shown, only the full screen is
 * re-rendered; otherwise the optional progress dialog is closed and a notice is shown.
 */
package ai.prileno.keyboard.app

internal class AppUpdateInstallOutcomeAction(
    private val result: Result<ApkInstallLaunchResult>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        result.exceptionOrNull()?.let { error ->
            activity.appUpdateProgressPercent = null
            // An AppUpdateSafetyException message is used as it is, while other errors fall back
            // to a default text when they carry no message.
            activity.appUpdateStatusMessage =
                if (error is AppUpdateSafetyException) error.message
                else error.message ?: "更新失败，请重试。"
            if (activity.forceUpdateSignal != null) {
                activity.render()
                return
            }
            activity.dismissOptionalUpdateProgressDialog()
            activity.showNotice(
                requireNotNull(activity.appUpdateStatusMessage),
                MainAppNoticeKind.Error,
                PendingNoticeOwner.ManualUpdate,
            )
            return
        }
        // getOrThrow cannot throw here, because a failed result has already returned above.
        val installResult = result.getOrThrow()
        activity.appUpdateProgressPercent = 100
        // Any other launch result keeps whatever status message was set before.
        when (installResult) {
            ApkInstallLaunchResult.PermissionSettingsOpened -> {
                activity.appUpdateStatusMessage = "请允许安装未知应用，返回后会再次核对版本。"
            }
            ApkInstallLaunchResult.InstallerOpened -> {
                activity.appUpdateStatusMessage = "系统安装器已打开；安装完成后重新打开嘴替。"
            }
            else -> Unit
        }
        if (activity.forceUpdateSignal != null) {
            activity.render()
            return
        }
        activity.dismissOptionalUpdateProgressDialog()
        // Unlike the failure path, this notice uses the default kind rather than Error.
        activity.showNotice(
            requireNotNull(activity.appUpdateStatusMessage),
            owner = PendingNoticeOwner.ManualUpdate,
        )
    }
}
