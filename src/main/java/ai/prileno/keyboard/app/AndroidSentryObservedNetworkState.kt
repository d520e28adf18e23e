/*
 * Tracks the active network handle and turns Android network callbacks into Sentry connection
 * statuses. A status is returned only when it differs from the last one reported, otherwise null.
 * onCapabilitiesChanged and onLost ignore any handle other than the one last passed to
 * onAvailable, so onAvailable must come first.
 */
package ai.prileno.keyboard.app

import io.sentry.IConnectionStatusProvider.ConnectionStatus

class AndroidSentryObservedNetworkState {
    private var activeNetworkHandle: Long? = null
    private var lastStatus = ConnectionStatus.UNKNOWN

    fun onAvailable(networkHandle: Long) {
        val activeHandle = activeNetworkHandle
        // A new handle resets the last status to UNKNOWN, so a status repeated from the previous
        // network is reported again.
        if (activeHandle == null || activeHandle != networkHandle) {
            lastStatus = ConnectionStatus.UNKNOWN
        }
        activeNetworkHandle = networkHandle
    }

    fun onCapabilitiesChanged(
        networkHandle: Long,
        hasInternetCapability: Boolean,
    ): ConnectionStatus? =
        if (activeNetworkHandle != networkHandle) null
        else transition(AndroidSentryConnectionStatusProvider.statusForInternetCapability(hasInternetCapability))

    fun onLost(networkHandle: Long): ConnectionStatus? =
        if (activeNetworkHandle != networkHandle) null
        else {
            activeNetworkHandle = null
            transition(ConnectionStatus.DISCONNECTED)
        }

    fun onUnavailable(): ConnectionStatus? {
        activeNetworkHandle = null
        return transition(ConnectionStatus.DISCONNECTED)
    }

    private fun transition(newStatus: ConnectionStatus): ConnectionStatus? {
        // Repeats collapse: two DISCONNECTED calls in a row give DISCONNECTED, then null.
        if (lastStatus == newStatus) return null
        lastStatus = newStatus
        return newStatus
    }
}
