package ai.prileno.keyboard.app

/**
 * One candidate of the expanded panel; the id keeps equal texts at different positions apart.
 */
data class KeyboardCandidateChoice(
    val id: String,
    val text: String,
)
