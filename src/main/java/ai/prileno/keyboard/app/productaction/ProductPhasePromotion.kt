/*
 * Records one preview-to-final promotion. Construction requires the shared issuer token and
 * rejects blank ids, a revision of zero or less, a negative time and empty final text.
 */
package ai.prileno.keyboard.app.productaction

/** Facts of one preview→final promotion; only ProductContentLifecycle may issue it. */
class ProductPhasePromotion internal constructor(
    val promotionId: String,
    val contentInstanceId: String,
    val previewRevisionId: String,
    val finalRevisionId: String,
    val productLifecycleRevision: Long,
    val occurredAtUptimeMs: Long,
    private val finalSourceText: String,
    issuer: Any,
) {
    init {
        // The check uses identity, not equality, so a caller without that exact object cannot
        // build a promotion, even inside the module.
        require(issuer === PRODUCT_PHASE_PROMOTION_ISSUER) { "phase promotion was not issued by ProductContentLifecycle" }
        require(promotionId.isNotBlank())
        require(contentInstanceId.isNotBlank())
        require(previewRevisionId.isNotBlank())
        require(finalRevisionId.isNotBlank())
        require(productLifecycleRevision > 0L)
        require(occurredAtUptimeMs >= 0L)
        require(finalSourceText.isNotEmpty())
    }

    /**
     * The final text is private, so this method is the only way to read it.
     */
    fun captureFinalSourceText(): String = finalSourceText
}
