/*
 * Lists the WebSocket frame kinds a diagnostic event can record, each paired with its lowercase
 * wire name.
 */
package ai.prileno.keyboard.core

enum class WebSocketDiagnosticFrameType(val wireValue: String) {
    Ready("ready"),
    Started("started"),
    Delta("delta"),
    Candidates("candidates"),
    Final("final"),
    Error("error"),
}
