package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionCandidate
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionResumeProof
import ai.prileno.keyboard.core.AdoptionLifecycleInsertToken
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken

/*
 * Nested value holders used for adoption opening, insert, rollback and
 * regenerate reuse, and a private live content handle.
 */
class AndroidAdoptionRuntime : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    /**
     * Each authority record below stores an Active as its owner next to its token.
     */
    private var active: Active? = null

    /**
     * Data class equality covers every field, so two records with the same token but different
     * proof or candidates are unequal.
     */
    private data class OpeningFinalAuthority(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
        val resumeReference: AdoptionOpeningResumeReference,
        val proof: OpeningAdoptionResumeProof,
        val candidates: List<OpeningAdoptionCandidate>,
    )

    /**
     * Product content and its lifecycle revision may each be null, leaving only the text.
     */
    private data class OpeningInsertAuthority(
        val owner: Active,
        val token: AdoptionLifecycleInsertToken,
        val text: String,
        val productContent: ProductContentReference?,
        val productLifecycleRevision: Long?,
    )

    private data class OperationRollbackOwner(
        val split: AdoptionSplitSendToken,
        val content: LiveContentState,
    )

    private data class RegenerateReuseCandidate(
        val interactionId: String,
        val interactionStartedAtMs: Long,
        val lastLegalActivityAtMs: Long,
        val sourceFingerprint: String,
        val exactHostFence: String,
    )

    /**
     * Being private, handles of this type can only be created inside this runtime.
     */
    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle
}
