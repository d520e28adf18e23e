/*
 * Defines an immutable resume checkpoint whose constructor rejects any field set breaking its
 * bounds, so every constructed instance already satisfies them. The companion's expiresAt derives
 * a deadline from the interaction start and last activity, capped by the same idle and hard limits
 * that init checks.
 */
package ai.prileno.keyboard.app.adoption

/**
 * Resume checkpoint for an adoption opening: the resume reference, bounded wire
 * identifiers, HMAC fingerprints, the candidate list and the interaction timestamps.
 */
data class AdoptionOpeningResumeCheckpoint(
    val reference: AdoptionOpeningResumeReference,
    val authSessionScopeFingerprint: String,
    val requestId: String,
    val recordId: String,
    val interactionId: String,
    val presentationId: String,
    val sourceFingerprint: String,
    val hostFenceFingerprint: String?,
    val candidates: List<AdoptionOpeningResumeCandidate>,
    val interactionStartedAtMs: Long,
    val generationStartedAtMs: Long,
    val lastActivityAtMs: Long,
    val expiresAtMs: Long,
) {
    init {
        requireFingerprint(authSessionScopeFingerprint, "auth-session fingerprint")
        requireResumeWireId(requestId, "requestId")
        requireResumeWireId(recordId, "recordId")
        requireResumeWireId(interactionId, "interactionId")
        requireResumeWireId(presentationId, "presentationId")
        requireFingerprint(sourceFingerprint, "source fingerprint")
        hostFenceFingerprint?.let {
            requireFingerprint(it, "host-fence fingerprint")
        }
        require(candidates.isNotEmpty())
        require(candidates.size <= MAX_CANDIDATES)
        // Candidate ids must be unique across the list.
        require(candidates.map { it.candidateId }.distinct().size == candidates.size)
        // Indices must equal list positions in order: three candidates need exactly [0, 1, 2]; [1,
        // 2, 3] or [0, 2, 1] fail.
        require(candidates.map { it.candidateIndex } == candidates.indices.toList())
        require(interactionStartedAtMs >= 0L)
        // Timestamps must run in order: interaction start ≤ generation start ≤ last activity <
        // expiry.
        require(generationStartedAtMs >= interactionStartedAtMs)
        require(lastActivityAtMs >= generationStartedAtMs)
        require(expiresAtMs > lastActivityAtMs)
        // Expiry may be at most 30 minutes after last activity and at most 2 hours after
        // interaction start.
        require(expiresAtMs - lastActivityAtMs <= IDLE_TTL_MS)
        require(expiresAtMs - interactionStartedAtMs <= HARD_MAX_MS)
    }

    companion object {
        const val MAX_CANDIDATES = 50
        const val IDLE_TTL_MS = 30L * 60L * 1_000L
        const val HARD_MAX_MS = 2L * 60L * 60L * 1_000L

        /** Earlier of the idle deadline and the hard deadline, saturating on overflow. */
        fun expiresAt(interactionStartedAtMs: Long, lastActivityAtMs: Long): Long =
            minOf(
                safeResumeAdd(lastActivityAtMs, IDLE_TTL_MS),
                safeResumeAdd(interactionStartedAtMs, HARD_MAX_MS),
            )
    }
}
