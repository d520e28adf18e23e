/*
 * Ids for resuming an opening presentation with its candidates: any blank id throws, but an empty
 * candidate list is accepted.
 */
package ai.prileno.keyboard.core

data class AdoptionOpeningPresentationResume(
    val requestId: String,
    val recordId: String,
    val interactionId: String,
    val presentationId: String,
    val candidates: List<AdoptionCandidate>,
) {
    init {
        require(requestId.isNotBlank())
        require(recordId.isNotBlank())
        require(interactionId.isNotBlank())
        require(presentationId.isNotBlank())
    }
}
