/*
 * Describes one generated content item by its ids, phase, text fingerprint and length, and refuses
 * to construct with invalid values.
 */
package ai.prileno.keyboard.core

data class AdoptionLiveContentResume(
    val taskType: AdoptionTaskType,
    val requestId: String,
    val recordId: String,
    val interactionId: String,
    val contentInstanceId: String,
    val contentPhase: AdoptionContentPhase,
    val generatedTextFingerprint: String,
    val generatedLength: Int,
    val contentRevisionId: String = contentInstanceId,
    val productLifecycleRevision: Long = 1L
) {
    /**
     * Each require throws IllegalArgumentException, so a blank id, a revision below 1, a negative
     * length or a fingerprint lacking the hmac:v1: prefix aborts construction.
     */
    init {
        require(requestId.isNotBlank())
        require(recordId.isNotBlank())
        require(interactionId.isNotBlank())
        require(contentInstanceId.isNotBlank())
        require(contentRevisionId.isNotBlank())
        require(productLifecycleRevision >= 1L)
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        require(generatedLength >= 0)
    }
}
