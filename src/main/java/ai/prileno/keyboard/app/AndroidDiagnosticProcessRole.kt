/*
 * Names two process roles, each with a lowercase wire string.
 */
package ai.prileno.keyboard.app

enum class AndroidDiagnosticProcessRole(val wireValue: String) {
    App("app"),
    Ime("ime"),
}
