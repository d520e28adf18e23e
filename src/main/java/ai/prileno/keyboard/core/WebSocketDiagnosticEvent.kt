/*
 * Carries one WebSocket diagnostic record: flow, phase, status and idempotency key are required,
 * while ids, frame type, timings, codes and error details default to null.
 */
package ai.prileno.keyboard.core

data class WebSocketDiagnosticEvent(
    val flow: WebSocketDiagnosticFlow,
    val phase: WebSocketDiagnosticPhase,
    val status: WebSocketDiagnosticStatus,
    val idempotencyKey: String,
    val clientSessionId: String? = null,
    val attemptId: String? = null,
    val generationId: String? = null,
    val frameType: WebSocketDiagnosticFrameType? = null,
    val connectMs: Long? = null,
    val firstFrameMs: Long? = null,
    val totalMs: Long? = null,
    val closeCode: Int? = null,
    val httpStatus: Int? = null,
    val errorClass: String? = null,
    val errorCode: String? = null,
    val retryable: Boolean? = null,
) {
    /**
     * Read from the flow on each access, so it is not a constructor property and stays out of
     * equals and copy.
     */
    val routeTemplate: String
        get() = flow.routeTemplate
}
