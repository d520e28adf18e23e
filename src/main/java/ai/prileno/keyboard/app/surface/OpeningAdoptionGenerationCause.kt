/*
 * Names why a generation ran: the first time, or a regeneration.
 */
package ai.prileno.keyboard.app.surface

enum class OpeningAdoptionGenerationCause {
    Initial,
    Regenerate,
}
