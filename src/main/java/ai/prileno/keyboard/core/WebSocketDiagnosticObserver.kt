/*
 * Receives each event on the thread that made the lifecycle call; None ignores every event.
 */
package ai.prileno.keyboard.core

/** Caller-owned receiver. */
fun interface WebSocketDiagnosticObserver {
    fun onEvent(event: WebSocketDiagnosticEvent)

    companion object {
        val None: WebSocketDiagnosticObserver = WebSocketDiagnosticObserver {}
    }
}
