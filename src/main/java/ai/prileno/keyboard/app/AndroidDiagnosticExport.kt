/*
 * Holds exported diagnostic bytes, their event count, and a truncation flag.
 */
package ai.prileno.keyboard.app

internal data class AndroidDiagnosticExport(
    val bytes: ByteArray,
    val eventCount: Int,
    val truncated: Boolean,
)
