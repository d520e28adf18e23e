/*
 * Immutable reply candidate holding an id, its index and its text.
 */
package ai.prileno.keyboard.app.surface

data class HelpReplyAdoptionCandidate(
    val id: String,
    val index: Int,
    val text: String,
)
