/*
 * Identifies one live content revision by instance id, revision id, phase and product lifecycle
 * revision; both ids must be non-blank and the revision must be at least 1.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.AdoptionContentPhase

data class AdoptionLiveContentIdentity(
    val contentInstanceId: String,
    val revisionId: String,
    val contentPhase: AdoptionContentPhase,
    val productLifecycleRevision: Long,
) {
    init {
        require(contentInstanceId.isNotBlank())
        require(revisionId.isNotBlank())
        require(productLifecycleRevision >= 1L)
    }
}
