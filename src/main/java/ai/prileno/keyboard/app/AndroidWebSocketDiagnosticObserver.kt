/*
 * Converts each core WebSocket diagnostic event into a flat metadata map and hands it to
 * AndroidDiagnosticLogger under the fixed category network.websocket, tagged with the process role
 * given at construction. The event's phase wire value becomes the log message. Only the Failed
 * phase is logged as a warning, and every other phase is logged as info.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.WebSocketDiagnosticEvent
import ai.prileno.keyboard.core.WebSocketDiagnosticObserver
import ai.prileno.keyboard.core.WebSocketDiagnosticPhase

internal class AndroidWebSocketDiagnosticObserver(
    private val role: AndroidDiagnosticProcessRole,
) : WebSocketDiagnosticObserver {
    override fun onEvent(event: WebSocketDiagnosticEvent) {
        // Flow, route, status and idempotency key are always written; each nullable field is added
        // only when it is present, so absent values are left out of the log rather than logged as
        // null.
        val fields = buildMap<String, AndroidDiagnosticValue> {
            put("flow", AndroidDiagnosticValue.Text(event.flow.wireValue))
            put("route", AndroidDiagnosticValue.Text(event.routeTemplate))
            put("status", AndroidDiagnosticValue.Text(event.status.wireValue))
            put("idempotency_key", AndroidDiagnosticValue.Text(event.idempotencyKey))
            event.clientSessionId?.let { put("client_session_id", AndroidDiagnosticValue.Text(it)) }
            event.attemptId?.let { put("attempt_id", AndroidDiagnosticValue.Text(it)) }
            event.generationId?.let { put("generation_id", AndroidDiagnosticValue.Text(it)) }
            event.frameType?.let { put("frame_type", AndroidDiagnosticValue.Text(it.wireValue)) }
            event.connectMs?.let { put("connect_ms", AndroidDiagnosticValue.Integer(it)) }
            event.firstFrameMs?.let { put("first_frame_ms", AndroidDiagnosticValue.Integer(it)) }
            event.totalMs?.let { put("total_ms", AndroidDiagnosticValue.Integer(it)) }
            // Close code and HTTP status are widened with toLong so they share the Integer value
            // type with the millisecond timings above.
            event.closeCode?.let { put("close_code", AndroidDiagnosticValue.Integer(it.toLong())) }
            event.httpStatus?.let { put("http_status", AndroidDiagnosticValue.Integer(it.toLong())) }
            event.errorClass?.let { put("error_class", AndroidDiagnosticValue.Text(it)) }
            event.errorCode?.let { put("error_code", AndroidDiagnosticValue.Text(it)) }
            event.retryable?.let { put("retryable", AndroidDiagnosticValue.Flag(it)) }
        }
        if (event.phase == WebSocketDiagnosticPhase.Failed) {
            AndroidDiagnosticLogger.warning(
                role,
                CATEGORY,
                event.phase.wireValue,
                metadata = fields,
            )
        } else {
            AndroidDiagnosticLogger.info(
                role,
                CATEGORY,
                event.phase.wireValue,
                metadata = fields,
            )
        }
    }

    private companion object {
        const val CATEGORY = "network.websocket"
    }
}
