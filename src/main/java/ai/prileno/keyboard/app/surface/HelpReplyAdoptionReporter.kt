/*
 * Declares the reporting calls made as help replies are generated, shown and inserted, each step
 * taking the lease an earlier step returned. generationReady yields a generation lease,
 * finalReceived turns it and the candidates into a presentation lease, and prepareCandidateInsert
 * turns that into an insert lease whose outcome settleCandidateInsert reports. The single-revision
 * path gets insert and presentation leases together from prepareSingleRevision and settles through
 * settleSingleRevision. Prepare calls return a HelpReplyAdoptionPrepareResult; the other calls
 * return a HelpReplyAdoptionSettlement.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentReference

internal interface HelpReplyAdoptionReporter : ImeAdoptionReporter {

    /**
     * With the defaults, an initial generation is reported without a previous lease or proof.
     */
    fun generationReady(
        requestId: String,
        recordId: String,
        replyCountMode: String,
        cause: HelpReplyAdoptionGenerationCause = HelpReplyAdoptionGenerationCause.Initial,
        previousGeneration: HelpReplyAdoptionGenerationLease? = null,
        proof: HelpReplyAdoptionGenerationProof? = null,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease>

    fun finalReceived(
        generation: HelpReplyAdoptionGenerationLease,
        candidates: List<HelpReplyAdoptionCandidate>,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease>

    fun presentationCommitted(
        presentation: HelpReplyAdoptionPresentationLease,
    ): HelpReplyAdoptionSettlement

    fun presentationImpressed(presentation: HelpReplyAdoptionPresentationLease): HelpReplyAdoptionSettlement

    fun abortPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement

    fun discardPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement

    /**
     * Returns a generation lease, the same kind prepareSingleRevision accepts.
     */
    fun freezeSinglePreview(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
        action: HelpReplyAdoptionPreviewAction,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease>

    fun prepareSingleRevision(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision>

    fun settleSingleRevision(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement

    /**
     * Product content and its lifecycle revision are optional and default to null.
     */
    fun prepareCandidateInsert(
        presentation: HelpReplyAdoptionPresentationLease,
        candidate: HelpReplyAdoptionCandidate,
        insertedText: String,
        productContent: ProductContentReference? = null,
        productLifecycleRevision: Long? = null,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionInsertLease>

    fun settleCandidateInsert(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement

    fun closeGeneration(
        generation: HelpReplyAdoptionGenerationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement
}
