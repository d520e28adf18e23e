/*
 * Holds one revision of an adopted help reply candidate, optionally tied to product content.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentReference

/** A single revision of an adopted help reply candidate. */
data class HelpReplyAdoptionSingleRevision(
    val phase: HelpReplyAdoptionContentPhase,
    val candidateId: String,
    val candidateIndex: Int,
    val revision: Long,
    val text: String,
    val productContent: ProductContentReference? = null,
    val productLifecycleRevision: Long? = null,
) {
    init {
        // Product content and its lifecycle revision must both be set or both be null; passing
        // only one throws IllegalArgumentException.
        require((productContent == null) == (productLifecycleRevision == null))
        // A lifecycle revision, when present, must be at least 1, so 0 is rejected.
        require(productLifecycleRevision == null || productLifecycleRevision >= 1)
    }
}
