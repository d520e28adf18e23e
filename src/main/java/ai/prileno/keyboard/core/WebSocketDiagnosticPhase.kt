/*
 * The phases one request goes through, each paired with a snake_case wireValue; Completed, Failed,
 * Cancelled and Closed are terminal.
 */
package ai.prileno.keyboard.core

enum class WebSocketDiagnosticPhase(val wireValue: String) {
    RequestStarted("request_started"),
    SocketOpened("socket_opened"),
    StartFrameSent("start_frame_sent"),
    FirstFrameReceived("first_frame_received"),
    Completed("completed"),
    Failed("failed"),
    Cancelled("cancelled"),
    Closed("closed"),
}
