/*
 * Holds one diagnostic value as text, a Long integer or a boolean flag.
 */
package ai.prileno.keyboard.app

sealed interface AndroidDiagnosticValue {
    data class Text(val value: String) : AndroidDiagnosticValue
    data class Integer(val value: Long) : AndroidDiagnosticValue
    data class Flag(val value: Boolean) : AndroidDiagnosticValue
}
