package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionCandidate
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertResolution
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionLifecycleReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionCandidate
import ai.prileno.keyboard.app.surface.OpeningAdoptionFinalLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionHostFenceProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionLineage
import ai.prileno.keyboard.app.surface.OpeningAdoptionMetadataUnavailableReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.OpeningAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionResumeProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionSnapshotBinding
import ai.prileno.keyboard.core.AdoptionCandidate
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionInsertTrigger
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionOpeningPresentationResume
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionPresentationKind
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionTaskType
import java.util.UUID

internal class AndroidAdoptionRuntime(
    private val hasAuthenticatedSubject: () -> Boolean,
    private val originClient: () -> AdoptionOriginClient,
    private val fingerprint: (String, String) -> String,
    private val openingResumeId: () -> String = { UUID.randomUUID().toString() },
    private val loadOpeningResume: (AdoptionOpeningResumeReference) -> AdoptionOpeningResumeCheckpoint? = { null },
    private val openingResumeAuthSessionFingerprint: () -> String? = { null },
    private val observedActionProducerCapable: Boolean = false,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    // This is the single current session that all leases are compared against.
    private var active: Active? = null

    override fun prepareCandidateInsert(
        presentation: HelpReplyAdoptionPresentationLease,
        candidate: HelpReplyAdoptionCandidate,
        insertedText: String,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionInsertLease> {
        // A lease only counts while its owner is the current active session by identity, so leases
        // left from a replaced session get MetadataUnavailable.
        val token = (presentation as? HelpPresentation)?.takeIf { it.owner === active } ?: return helpMetadataUnavailable()
        val prepared = runCatching {
            token.owner.tracker.prepareLifecycleInsertion(
                presentationToken = token.token,
                insertedText = insertedText,
                fingerprint = fingerprint(token.owner.fingerprintScope, insertedText),
                trigger = AdoptionInsertTrigger.CandidateSelection,
                preferredPersistenceCandidateId = candidate.id,
                preparedDraftContentId = productContent?.contentId,
                preparedDraftRevisionId = productContent?.revisionId,
                currentDraftRevisionId = productLifecycleRevision,
            )
        }.getOrNull() ?: return helpMetadataUnavailable()
        // The prepared items must persist before a lease is handed out. If they do not, the caller
        // gets MetadataUnavailable.
        if (!persistOrAbandon(token.owner, prepared.items)) return helpMetadataUnavailable()
        // Activity is marked only after the items were persisted.
        markHelpLegalActivity(token.owner)
        return HelpReplyAdoptionPrepareResult.Prepared(
            HelpInsert(token.owner, prepared.token, insertedText, productContent, productLifecycleRevision),
        )
    }

    override fun settleCandidateInsert(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement = settleHelpInsert(insert, resolution)

    override fun abortPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement =
        if (reason == HelpReplyAdoptionLifecycleReason.PreviewActed) {
            appendHelpPresentation(presentation) { owner, token ->
                owner.tracker.abortPresentationWithPreviewEditActionPersisted(token)
            }
        } else {
            appendHelpPresentation(presentation) { owner, token -> helpCloseItem(owner, token, reason) }
        }

    override fun closeGeneration(
        generation: HelpReplyAdoptionGenerationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement {
        val owner = helpOwner(generation) ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        val target = owner.helpFinal ?: owner.helpPreview
        // The item is null both when there is no final or preview and when building the close item
        // throws. In either case nothing is persisted and the result is Recorded.
        val item = target?.let { runCatching { helpCloseItem(owner, it.token, reason) }.getOrNull() }
        var settled = item == null || persistOrAbandon(owner, listOf(item))
        // Only Reset and ContextLost drop the session, and only if this owner is still active.
        // Other reasons keep it so later events can still attach.
        if (owner === active && reason in setOf(HelpReplyAdoptionLifecycleReason.Reset, HelpReplyAdoptionLifecycleReason.ContextLost)) {
            active = null
        }
        return if (settled) HelpReplyAdoptionSettlement.Recorded else HelpReplyAdoptionSettlement.MetadataUnavailable
    }

    override fun restorePresentation(
        snapshotBinding: OpeningAdoptionSnapshotBinding?,
        advisoryLineage: OpeningAdoptionLineage?,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease> {
        // Authentication is checked first, so no gap is recorded without a subject.
        if (!hasAuthenticatedSubject()) return OpeningAdoptionPrepareResult.MetadataUnavailable(OpeningAdoptionMetadataUnavailableReason.AuthenticationMissing)
        // The reference is null when the binding is absent or its constructor throws, and both
        // cases are recorded as missing lineage.
        val reference = snapshotBinding?.let { runCatching { AdoptionOpeningResumeReference(it.version, it.resumeId) }.getOrNull() }
        if (reference == null || advisoryLineage == null || proof == null) {
            recordOpeningResumeGap(AdoptionUnscopedGapReason.LineageMissing)
            return OpeningAdoptionPrepareResult.NotAttributed
        }
        val checkpoint = runCatching { loadOpeningResume(reference) }.getOrNull()
        if (checkpoint == null) {
            recordOpeningResumeGap(AdoptionUnscopedGapReason.ResumeMissing)
            return OpeningAdoptionPrepareResult.NotAttributed
        }
        // Every proof must match or the resume is not attributed. When no auth session fingerprint
        // is available, the elvis yields true, so the check fails. The host fence must be
        // Available and the checkpoint must hold a host fingerprint. Fingerprints are scoped to
        // the reference and labelled "source" or "host".
        if (
            openingResumeAuthSessionFingerprint()?.let { openingFingerprint ->
                checkpoint.authSessionScopeFingerprint != openingFingerprint
            } ?: true ||
            checkpoint.requestId != advisoryLineage.requestId ||
            checkpoint.recordId != advisoryLineage.generationId ||
            checkpoint.sourceFingerprint != resumeFingerprint(reference, "source", proof.sourceToken) ||
            checkpoint.hostFenceFingerprint == null ||
            proof.hostFence !is OpeningAdoptionHostFenceProof.Available ||
            checkpoint.hostFenceFingerprint != resumeFingerprint(reference, "host", proof.hostFence.beforeCursor) ||
            !resumeCandidatesMatch(reference, checkpoint.candidates, candidates)
        ) {
            recordOpeningResumeGap(AdoptionUnscopedGapReason.ResumeProofMismatch)
            return OpeningAdoptionPrepareResult.NotAttributed
        }
        // A tracker failure here is an invalid state, not a gap, because the proofs already
        // matched.
        val prepared = runCatching {
            AdoptionSessionTracker.resumeCommittedOpeningPresentation(
                AdoptionOpeningPresentationResume(
                    requestId = checkpoint.requestId,
                    recordId = checkpoint.recordId,
                    interactionId = checkpoint.interactionId,
                    presentationId = checkpoint.presentationId,
                    candidates = candidates.map { AdoptionCandidate(it.id, it.index, it.style) },
                ),
                originClient = originClient(),
                context = AdoptionEventContext(hostCapabilities = hostCapabilities()),
                observedActionProducerCapable = observedActionProducerCapable,
            )
        }.getOrNull() ?: return openingInvalidState()
        val owner = Active(
            tracker = prepared.tracker,
            taskType = AdoptionTaskType.ScreenshotOpening,
            requestId = checkpoint.requestId,
            recordId = checkpoint.recordId,
            fingerprintScope = checkpoint.recordId + ":" + checkpoint.interactionId,
            interactionStartedAtMs = checkpoint.interactionStartedAtMs,
            generationStartedAtMs = checkpoint.generationStartedAtMs,
            lastActivityAtMs = checkpoint.lastActivityAtMs,
            openingResumeReference = reference,
        )
        // The advisory lineage was checked equal to the checkpoint above, so this carries the same
        // ids.
        val lineage = OpeningAdoptionLineage(checkpoint.requestId, checkpoint.recordId)
        val presentationLease = OpeningAdoptionPresentationLease(lineage, OpeningFinalAuthority(owner, prepared.presentation, reference, proof, candidates))
        // Assigning active makes every lease from the previous session stale, as checked in
        // prepareCandidateInsert.
        owner.openingPresentation = presentationLease
        active = owner
        return OpeningAdoptionPrepareResult.Prepared(presentationLease)
    }

    override fun finalReceived(
        generation: OpeningAdoptionGenerationLease,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease> {
        val owner = openingOwner(generation) ?: return openingInvalidState()
        // Only one final is accepted per owner, and the roster is checked on id, index and text
        // before the tracker sees it.
        if (owner.openingFinal != null || !isValidCandidateRoster(candidates.map { Triple(it.id, it.index, it.text) })) return openingInvalidState()
        // This runs before receiveFinalResult so the final is recorded against the proven
        // interaction.
        adoptRegenerateInteractionIfProven(owner, proof)
        val prepared = runCatching {
            owner.tracker.receiveFinalResult(
                totalCandidates = candidates.size,
                presentationKind = AdoptionPresentationKind.CandidatePanel,
                candidates = candidates.map { AdoptionCandidate(it.id, it.index, it.style) },
            )
        }.getOrNull() ?: return openingInvalidState()
        // A persistence failure is reported as storage unavailable, separate from invalid state.
        if (!persistOrAbandon(owner, prepared.items)) return openingStorageUnavailable()
        markOpeningLegalActivity(owner)
        // Each final gets a fresh resume id, and a value the reference rejects ends as invalid
        // state.
        val reference = runCatching { AdoptionOpeningResumeReference(resumeId = openingResumeId()) }.getOrNull()
            ?: return openingInvalidState()
        val finalLease = OpeningAdoptionFinalLease(generation.lineage, OpeningFinalAuthority(owner, prepared.token, reference, proof, candidates))
        owner.openingFinal = finalLease
        return OpeningAdoptionPrepareResult.Prepared(finalLease)
    }

    // This pairs a tracker token with the session that issued it, so the owner can be checked on
    // later calls.
    private class HelpPresentation(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
    ) : HelpReplyAdoptionPresentationLease

    private companion object
}
