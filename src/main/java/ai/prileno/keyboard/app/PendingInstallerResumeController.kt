/*
 * Decides when to call resume while hasAwaitingPermission reports true. If an operation is in
 * flight, the request is remembered and replayed by operationSettled. Otherwise resume runs only
 * when canRequestPackageInstalls returns true.
 */
package ai.prileno.keyboard.app

internal class PendingInstallerResumeController(
    private val hasAwaitingPermission: () -> Boolean,
    private val isOperationInFlight: () -> Boolean,
    private val canRequestPackageInstalls: () -> Boolean,
    private val resume: () -> Unit,
) {
    private var requested = false

    fun requestIfNeeded() {
        if (!hasAwaitingPermission()) {
            requested = false
            return
        }
        if (isOperationInFlight()) {
            requested = true
            return
        }
        requested = false
        if (!canRequestPackageInstalls()) return
        resume()
    }

    fun operationSettled() {
        if (!requested) return
        requested = false
        requestIfNeeded()
    }

    fun clear() {
        requested = false
    }
}
