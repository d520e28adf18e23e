/*
 * Keeps at most one callback per owner string in a concurrent map, so it can be set, cleared and
 * fired from different threads.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.ConcurrentHashMap

internal object OpeningPickerReturnNotifier {
    private val listeners = ConcurrentHashMap<String, () -> Unit>()

    fun setListener(owner: String, listener: () -> Unit) {
        listeners[owner] = listener
    }

    fun clearListener(owner: String) {
        listeners.remove(owner)
    }

    /**
     * Does nothing when no listener is registered for this owner.
     */
    fun notifyPickerReturned(owner: String) {
        listeners[owner]?.invoke()
    }
}
