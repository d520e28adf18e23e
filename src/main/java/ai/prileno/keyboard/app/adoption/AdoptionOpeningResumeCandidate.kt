/*
 * Checks a resumable opening candidate when it is built, so every instance has already passed the
 * init checks.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionOpeningResumeCandidate(
    val candidateId: String,
    val candidateIndex: Int,
    val candidateStyleFingerprint: String?,
    val textFingerprint: String
) {
    init {
        requireResumeWireId(candidateId, "candidateId")
        // A negative index throws IllegalArgumentException.
        require(candidateIndex >= 0)
        // A null style fingerprint skips this check.
        candidateStyleFingerprint?.let { requireFingerprint(it, "candidate style fingerprint") }
        requireFingerprint(textFingerprint, "candidate text fingerprint")
    }
}
