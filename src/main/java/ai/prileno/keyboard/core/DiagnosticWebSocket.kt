/*
 * Wraps an OkHttp WebSocket and forwards every call to the delegate. On close and cancel it
 * reports to the diagnostics lifecycle first, so diagnostics learn of local shutdowns before the
 * socket acts.
 */
package ai.prileno.keyboard.core

import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString

class DiagnosticWebSocket(
    private val delegate: WebSocket,
    private val diagnostics: WebSocketDiagnosticLifecycle,
) : WebSocket {
    override fun request(): Request = delegate.request()

    override fun queueSize(): Long = delegate.queueSize()

    override fun send(text: String): Boolean = delegate.send(text)

    override fun send(bytes: ByteString): Boolean = delegate.send(bytes)

    override fun close(code: Int, reason: String?): Boolean {
        // Reported before closing, even when the delegate then returns false.
        diagnostics.cancelled(code)
        return delegate.close(code, reason)
    }

    override fun cancel() {
        diagnostics.cancelled()
        delegate.cancel()
    }
}
