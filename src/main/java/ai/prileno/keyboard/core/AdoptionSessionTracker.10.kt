package ai.prileno.keyboard.core

/**
 * Promotion keys are data classes, so they compare by all seven fields; a different timestamp or
 * fingerprint makes a distinct key.
 */
class AdoptionSessionTracker {

    // Identifies one observed phase promotion of a piece of generated content.
    private data class ObservedPhasePromotionKey(
        val promotionId: String,
        val contentInstanceId: String,
        val previewRevisionId: String,
        val finalRevisionId: String,
        val productLifecycleRevision: Long,
        val occurredAtUptimeMs: Long,
        val generatedTextFingerprint: String
    )

    // State of one presentation and its adoption candidates.
    private data class PresentationState(
        val presentationId: String,
        val candidates: MutableMap<String, AdoptionCandidate>,
        val hostInputContentInstanceId: String?
    )
}
