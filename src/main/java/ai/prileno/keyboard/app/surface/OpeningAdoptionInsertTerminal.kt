/*
 * Names the three final outcomes an insert can settle on: applied, failed or unknown.
 */
package ai.prileno.keyboard.app.surface

enum class OpeningAdoptionInsertTerminal {
    Applied,
    Failed,
    Unknown,
}
