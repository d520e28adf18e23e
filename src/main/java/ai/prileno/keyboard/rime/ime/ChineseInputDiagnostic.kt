/*
 * Diagnostics from the Chinese engine; EngineError carries its message text.
 */
package ai.prileno.keyboard.rime.ime

sealed interface ChineseInputDiagnostic {
    data class EngineError(val message: String) : ChineseInputDiagnostic
}
