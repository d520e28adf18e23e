package ai.prileno.keyboard.app

internal class AppUpdateReconcileAction(
    private val activity: MainActivity,
) : () -> AppUpdateSuccessReconciliation {
    override fun invoke(): AppUpdateSuccessReconciliation {
        // Asks the activity's update coordinator to reconcile the installed build, passing 20L.
        return activity.appUpdateCoordinator().reconcileInstalledBuild(20L)
    }
}
