/*
 * The two kinds of update safety failure carried by AppUpdateSafetyException.
 */
package ai.prileno.keyboard.app

enum class AppUpdateSafetyFailure {
    NetworkUnconfirmed,
    TargetChanged,
}
