package ai.prileno.keyboard.app

internal class PendingInstallerResumeApplyAction(
    private val result: Result<ApkInstallLaunchResult>,
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Sets the status message first, because both render() and the notice read it. Under a forced
     * update it is shown through render(); otherwise it becomes a manual-update notice.
     */
    override fun invoke() {
        result.exceptionOrNull()?.let { error ->
            activity.appUpdateStatusMessage = error.message ?: "无法继续安装，请重新检查更新。"
        } ?: run {
            activity.appUpdateStatusMessage = if (result.getOrNull() == ApkInstallLaunchResult.InstallerOpened) {
                "系统安装器已打开；安装完成后重新打开嘴替。"
            } else {
                "请允许安装未知应用后返回。"
            }
        }
        if (activity.forceUpdateSignal != null) {
            activity.render()
        } else {
            activity.showNotice(
                message = requireNotNull(activity.appUpdateStatusMessage),
                kind = if (result.isSuccess) MainAppNoticeKind.Info else MainAppNoticeKind.Error,
                owner = PendingNoticeOwner.ManualUpdate,
            )
        }
    }
}
