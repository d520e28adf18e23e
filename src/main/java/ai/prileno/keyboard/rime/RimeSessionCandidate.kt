/*
 * One candidate's index and text, with a comment defaulting to empty.
 */
package ai.prileno.keyboard.rime

data class RimeSessionCandidate(
    val index: Int,
    val text: String,
    val comment: String = "",
)
