/*
 * Pending-install states with their stored strings; fromWireValue maps a stored string back, or
 * gives null if it is unknown.
 */
package ai.prileno.keyboard.app

internal enum class PendingInstallState(val wireValue: String) {
    AwaitingPermission("awaiting_permission"),
    InstallerOpened("installer_opened");

    companion object {
        fun fromWireValue(value: String?): PendingInstallState? = entries.firstOrNull { state ->
            state.wireValue == value
        }
    }
}
