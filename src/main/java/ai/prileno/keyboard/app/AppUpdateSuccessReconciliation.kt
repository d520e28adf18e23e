/*
 * Four states for reconciling a successful update, from nothing pending to reported.
 */
package ai.prileno.keyboard.app

internal enum class AppUpdateSuccessReconciliation {
    NothingPending,
    AwaitingInstallation,
    ReportPending,
    Reported,
}
