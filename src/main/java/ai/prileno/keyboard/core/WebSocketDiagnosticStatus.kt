/*
 * The outcome paired with each phase; StartFrameSent is the only phase that can take either of two
 * values, Accepted or Rejected.
 */
package ai.prileno.keyboard.core

enum class WebSocketDiagnosticStatus(val wireValue: String) {
    Started("started"),
    Connected("connected"),
    Accepted("accepted"),
    Rejected("rejected"),
    Receiving("receiving"),
    Succeeded("succeeded"),
    Failed("failed"),
    Cancelled("cancelled"),
    Closed("closed"),
}
