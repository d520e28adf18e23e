/*
 * Holds one opening suggestion: its id, position index, text and optional style.
 */
package ai.prileno.keyboard.app.surface

data class OpeningAdoptionCandidate(
    val id: String,
    val index: Int,
    val text: String,
    val style: String?,
)
