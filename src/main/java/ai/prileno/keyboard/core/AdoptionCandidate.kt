/*
 * Identifies one adoption candidate by a non-blank id and a non-negative index, with an optional
 * style.
 */
package ai.prileno.keyboard.core

data class AdoptionCandidate(
    val candidateId: String,
    val candidateIndex: Int,
    val candidateStyle: String? = null,
) {
    init {
        require(candidateId.isNotBlank())
        require(candidateIndex >= 0)
    }
}
