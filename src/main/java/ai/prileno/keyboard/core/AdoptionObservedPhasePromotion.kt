/*
 * Immutable record of one content instance moving from a preview revision to a final revision,
 * checked when it is built.
 */
package ai.prileno.keyboard.core

data class AdoptionObservedPhasePromotion(
    val promotionId: String,
    val contentInstanceId: String,
    val previewRevisionId: String,
    val finalRevisionId: String,
    val productLifecycleRevision: Long,
    val occurredAtUptimeMs: Long,
) {
    init {
        require(promotionId.isNotBlank())
        require(contentInstanceId.isNotBlank())
        require(previewRevisionId.isNotBlank())
        require(finalRevisionId.isNotBlank())
        // Promoting a revision to itself throws IllegalArgumentException.
        require(previewRevisionId != finalRevisionId)
        require(productLifecycleRevision >= 2L)
        require(occurredAtUptimeMs >= 0L)
    }
}
