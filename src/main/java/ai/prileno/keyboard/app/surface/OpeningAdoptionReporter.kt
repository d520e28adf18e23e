/*
 * Contract for an adoption flow in which each step needs the lease returned by the step before it.
 * bindGenerationStarted yields the generation lease that finalReceived needs, and
 * presentationCommitted settles the final lease that finalReceived returns. restorePresentation
 * yields a presentation lease for presentationImpressed and prepareCandidateInsert, and the insert
 * lease from prepareCandidateInsert goes to settleCandidateInsert. Any prepare step may instead
 * return NotAttributed or MetadataUnavailable, which leaves no lease for the calls that follow.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentReference

internal interface OpeningAdoptionReporter : ImeAdoptionReporter {
    fun bindGenerationStarted(
        lineage: OpeningAdoptionLineage,
        cause: OpeningAdoptionGenerationCause,
        previousLineage: OpeningAdoptionLineage?
    ): OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease>

    fun finalReceived(
        generation: OpeningAdoptionGenerationLease,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof
    ): OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease>

    fun presentationCommitted(
        finalLease: OpeningAdoptionFinalLease
    ): OpeningAdoptionSettlement

    fun restorePresentation(
        snapshotBinding: OpeningAdoptionSnapshotBinding?,
        advisoryLineage: OpeningAdoptionLineage?,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof?
    ): OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease>

    fun presentationImpressed(
        presentation: OpeningAdoptionPresentationLease
    ): OpeningAdoptionImpressionSettlement

    /**
     * Presentation and lineage are both nullable, so an insert can be prepared without a
     * presentation lease; the product fields default to null.
     */
    fun prepareCandidateInsert(
        presentation: OpeningAdoptionPresentationLease?,
        lineage: OpeningAdoptionLineage?,
        candidate: OpeningAdoptionCandidate,
        insertedText: String,
        replacedPrevious: Boolean,
        productContent: ProductContentReference? = null,
        productLifecycleRevision: Long? = null
    ): OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease>

    fun settleCandidateInsert(
        insert: OpeningAdoptionInsertLease,
        terminal: OpeningAdoptionInsertTerminal
    )

    fun closeLifecycle(
        binding: OpeningAdoptionLifecycleBinding,
        reason: OpeningAdoptionLifecycleCloseReason
    )
}
