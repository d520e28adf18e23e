/*
 * Supplies one shared sink that sends each typing event to the debug diagnostic logger under the
 * IME process role and the ime.typing category, passing its name and metadata through unchanged.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.app.AndroidDiagnosticLogger
import ai.prileno.keyboard.app.AndroidDiagnosticProcessRole

internal object ImeTypingDiagnostics {
    /** Forwards typing events to the debug logger; logging failures are ignored. */
    val sink: ImeTypingDiagnosticSink = ImeTypingDiagnosticSink { eventName, metadata ->
        runCatching {
            AndroidDiagnosticLogger.debug(
                role = AndroidDiagnosticProcessRole.Ime,
                category = "ime.typing",
                eventName = eventName,
                metadata = metadata,
            )
        }
    }
}
