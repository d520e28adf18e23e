package ai.prileno.keyboard.app

/**
 * Delays the permission-gated install resume until invoked, passing the cancellation through.
 */
internal class PendingInstallerResumeAttempt(
    private val coordinator: AndroidAppUpdateCoordinator,
    private val cancellation: ApkDownloadCancellation,
) : () -> ApkInstallLaunchResult? {
    override fun invoke(): ApkInstallLaunchResult? =
        coordinator.resumeAwaitingPermission(cancellation)
}
