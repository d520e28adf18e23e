/*
 * Single-method receiver for named typing events and their metadata, which can be written as a
 * lambda.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.app.AndroidDiagnosticValue

fun interface ImeTypingDiagnosticSink {
    fun record(eventName: String, metadata: Map<String, AndroidDiagnosticValue>)
}
