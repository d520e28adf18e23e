/*
 * Downloads and prepares an update through the coordinator on the calling thread, then launches
 * installation with the same cancellation handle. Progress reaches the UI through posts to the
 * main handler. Each posted block first checks that the UI is still usable and that this task's
 * cancellation is still the active one, so a replaced task cannot overwrite newer state.
 * lastProgress is shared with the caller and holds the last percent that was posted.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateInstallTarget
import kotlin.jvm.internal.Ref

internal class AppUpdateInstallTask(
    private val coordinator: AndroidAppUpdateCoordinator,
    private val target: AppUpdateInstallTarget,
    private val cancellation: ApkDownloadCancellation,
    private val activity: MainActivity,
    private val lastProgress: Ref.IntRef,
) : () -> ApkInstallLaunchResult {
    override fun invoke(): ApkInstallLaunchResult {
        val prepared = coordinator.prepare(target, cancellation) { downloaded: Long, total: Long ->
            val percent = if (total > 0) (downloaded * 100L / total).toInt().coerceIn(0, 100) else 0
            // Only a changed percent is posted, so many byte callbacks cause at most about 101 UI
            // updates.
            if (percent != lastProgress.element) {
                lastProgress.element = percent
                activity.mainHandler.post {
                    if (
                        !activity.appUpdateUiUnavailable() &&
                        activity.activeAppUpdateCancellation === cancellation &&
                        activity.appUpdateOperationInFlight
                    ) {
                        activity.appUpdateProgressPercent = percent
                        activity.appUpdateStatusMessage = "正在下载新版本 $percent%"
                        if (activity.forceUpdateSignal != null) {
                            activity.render()
                        } else {
                            activity.updateOptionalUpdateProgressDialog()
                        }
                    }
                }
            }
        }
        // Runs after prepare returns; unlike the progress post, it does not require the operation
        // to be in flight.
        activity.mainHandler.post {
            if (!activity.appUpdateUiUnavailable() && activity.activeAppUpdateCancellation === cancellation) {
                activity.appUpdateStatusMessage = "安装前正在再次确认版本…"
                if (activity.forceUpdateSignal != null) {
                    activity.render()
                } else {
                    activity.updateOptionalUpdateProgressDialog()
                }
            }
        }
        return coordinator.launchFresh(prepared, cancellation)
    }
}
