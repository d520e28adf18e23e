/*
 * One candidate: its identity, text, optional annotation and a rank defaulting to zero.
 */
package ai.prileno.keyboard.rime.ime

data class ChineseCandidate(
    val id: ChineseCandidateID,
    val text: String,
    val annotation: String = "",
    val rank: Int = 0,
)
