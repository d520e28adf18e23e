/*
 * Diagnostic severities, each paired with its lowercase wireValue string.
 */
package ai.prileno.keyboard.app

enum class AndroidDiagnosticLevel(val wireValue: String) {
    Debug("debug"),
    Info("info"),
    Warning("warning"),
    Error("error"),
}
