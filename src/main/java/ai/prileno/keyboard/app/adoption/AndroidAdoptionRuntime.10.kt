package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationProof
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionFinalLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionContentPhase
import ai.prileno.keyboard.core.AdoptionLifecycleInsertToken
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionTaskType

/**
 * Serves both the help-reply and opening reporters, so both flows share the single active slot
 * below.
 */
internal class AndroidAdoptionRuntime : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    /**
     * Holds at most one session at a time; null means no session is being tracked.
     */
    private var active: Active? = null

    private companion object

    // Per-session state; the lease wrappers below tie generation, presentation and
    // insert steps back to the session that owns them.
    private data class Active(
        var tracker: AdoptionSessionTracker,
        val taskType: AdoptionTaskType,
        val requestId: String,
        val recordId: String,
        var fingerprintScope: String,
        var interactionStartedAtMs: Long,
        val generationStartedAtMs: Long,
        var lastLegalActivityAtMs: Long,
        var regenerateReuseCandidate: RegenerateReuseCandidate?,
        var insertedText: String?,
        var helpGeneration: HelpGeneration?,
        var helpPreview: HelpPresentation?,
        var helpFinal: HelpPresentation?,
        var openingGeneration: OpeningAdoptionGenerationLease?,
        var openingFinal: OpeningAdoptionFinalLease?,
        var openingPresentation: OpeningAdoptionPresentationLease?,
        var openingInsert: OpeningAdoptionInsertLease?,
        var openingResumeReference: AdoptionOpeningResumeReference?,
    )

    /**
     * Has no body, so equality is reference identity: each instance is a distinct handle, never
     * equal to another.
     */
    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle

    private class HelpGeneration(
        val owner: Active,
        val proof: HelpReplyAdoptionGenerationProof?,
    ) : HelpReplyAdoptionGenerationLease

    /**
     * One type serves both the preview and final stages; Active keeps them in separate fields.
     */
    private class HelpPresentation(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
    ) : HelpReplyAdoptionPresentationLease

    /**
     * Product content and its lifecycle revision are both nullable, so an insert may carry plain
     * text only.
     */
    private class HelpInsert(
        val owner: Active,
        val token: AdoptionLifecycleInsertToken,
        val text: String,
        val productContent: ProductContentReference?,
        val productLifecycleRevision: Long?,
    ) : HelpReplyAdoptionInsertLease

    /**
     * Data-class equality compares the handle by reference, so snapshots of different handles
     * never match, even with identical timestamps.
     */
    private data class LiveContentSnapshot(
        val handle: RuntimeLiveContentHandle,
        val identity: AdoptionLiveContentIdentity,
        val interactionStartedAtMs: Long,
        val lastActivityAtMs: Long,
    )

    /**
     * Compared by reference; interactionStartedAtMs is fixed, while lastActivityAtMs and the
     * content fields change in place.
     */
    private class LiveContentState(
        val handle: RuntimeLiveContentHandle,
        val owner: Active,
        val reference: AdoptionLiveContentReference,
        var sourceText: String?,
        var contentRevisionId: String,
        var productLifecycleRevision: Long,
        var contentPhase: AdoptionContentPhase,
        var lastPromotionId: String? = null,
        var generatedTextFingerprint: String,
        var generatedLength: Int,
        val documentFenceFingerprint: String?,
        val interactionStartedAtMs: Long,
        var lastActivityAtMs: Long,
    )

}
