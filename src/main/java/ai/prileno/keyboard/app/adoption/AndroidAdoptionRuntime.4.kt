package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionCandidate
import ai.prileno.keyboard.app.surface.OpeningAdoptionFinalLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionHostFenceProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionImpressionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertTerminal
import ai.prileno.keyboard.app.surface.OpeningAdoptionLifecycleBinding
import ai.prileno.keyboard.app.surface.OpeningAdoptionLifecycleCloseReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionLineage
import ai.prileno.keyboard.app.surface.OpeningAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.OpeningAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionSnapshotBinding
import ai.prileno.keyboard.core.AdoptionEventName
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionInsertTrigger
import ai.prileno.keyboard.core.AdoptionLifecycleInsertResolution

/**
 * Adoption reporting for one active session at a time. Every lease points back to the session that
 * issued it, and an identity comparison rejects any lease that is no longer current.
 */
internal class AndroidAdoptionRuntime(
    private val fingerprint: (fingerprintScope: String, text: String) -> String,
    private val nowMs: () -> Long,
    private val openingResumeAuthSessionFingerprint: () -> String?,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {

    private var active: Active? = null

    override fun presentationCommitted(
        final: OpeningAdoptionFinalLease
    ): OpeningAdoptionSettlement {
        val authority = final.authority as? OpeningFinalAuthority
            ?: return OpeningAdoptionSettlement.MetadataUnavailable
        val current = authority.owner
        // Identity, not equality: a lease from an earlier commit never settles this one.
        if (current.openingFinal !== final) return OpeningAdoptionSettlement.MetadataUnavailable
        // Any throw or null from the tracker maps to MetadataUnavailable instead of propagating to
        // the caller.
        val item = runCatching {
            current.tracker.presentationCommitted(token = authority.token)
        }.getOrNull() ?: return OpeningAdoptionSettlement.MetadataUnavailable
        if (!persistOrAbandon(current, listOf(item))) {
            return OpeningAdoptionSettlement.MetadataUnavailable
        }
        markOpeningLegalActivity(current)
        // Set only after persistence succeeds, so impressions and inserts are accepted only for a
        // recorded commit.
        current.openingPresentation = final.presentation
        return OpeningAdoptionSettlement.Recorded
    }

    override fun presentationImpressed(
        presentation: OpeningAdoptionPresentationLease
    ): OpeningAdoptionImpressionSettlement {
        val authority = presentation.authority as? OpeningFinalAuthority
            ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        val current = authority.owner
        if (current.openingPresentation !== presentation) {
            return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        }
        // Impressions without an auth session fingerprint cannot be resumed, so they go
        // unrecorded.
        val authFingerprint = openingResumeAuthSessionFingerprint()
            ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        val now = nowMs()
        val checkpoint = runCatching {
            // The checkpoint is built before the tracker call, so a failed build leaves the
            // tracker untouched.
            AdoptionOpeningResumeCheckpoint(
                reference = authority.resumeReference,
                authSessionFingerprint = authFingerprint,
                requestId = current.requestId,
                recordId = current.recordId,
                interactionId = current.tracker.interactionId,
                presentationId = authority.token.presentationId,
                sourceSnapshotFingerprint = resumeFingerprint(
                    authority.resumeReference,
                    "source",
                    authority.proof.sourceToken,
                ),
                hostSnapshotFingerprint = (authority.proof.hostFence
                    as? OpeningAdoptionHostFenceProof.Available)
                    ?.beforeCursor
                    ?.let { resumeFingerprint(authority.resumeReference, "host", it) },
                candidates = authority.candidates.map { candidate ->
                    AdoptionOpeningResumeCandidate(
                        id = candidate.id,
                        index = candidate.index,
                        styleFingerprint = candidate.style?.let {
                            // Index and id in each scope keep equal texts or styles in different
                            // candidates from sharing a fingerprint.
                            resumeFingerprint(authority.resumeReference, "candidate-style:${candidate.index}:${candidate.id}", it)
                        },
                        textFingerprint = resumeFingerprint(authority.resumeReference, "candidate:${candidate.index}:${candidate.id}", candidate.text),
                    )
                },
                interactionStartedAtMs = current.interactionStartedAtMs,
                generationStartedAtMs = current.generationStartedAtMs,
                startedAtMs = now,
                expiresAtMs = AdoptionOpeningResumeCheckpoint.expiresAt(current.interactionStartedAtMs, now),
            )
        }.getOrNull() ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        val items = runCatching {
            current.tracker.presentationImpressed(authority.token)
        }.getOrNull() ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        // Tracker items and the checkpoint upsert are persisted together. The resume reference is
        // kept only if both land.
        if (!persistOpeningResumeOrAbandon(
                current,
                items,
                AdoptionOpeningResumeMutation.UpsertImpressed(checkpoint),
            )
        ) return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        current.openingResumeReference = authority.resumeReference
        // Uses the same timestamp as the checkpoint's startedAtMs rather than a fresh clock read.
        current.lastLegalActivityAtMs = now
        return OpeningAdoptionImpressionSettlement.Recorded(
            OpeningAdoptionSnapshotBinding(
                authority.resumeReference.version,
                authority.resumeReference.resumeId,
            )
        )
    }

    override fun prepareCandidateInsert(
        presentation: OpeningAdoptionPresentationLease?,
        lineage: OpeningAdoptionLineage?,
        candidate: OpeningAdoptionCandidate,
        insertedText: String,
        replacedPrevious: Boolean,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease> {
        // An explicit lease wins. Otherwise the active presentation is used only when its lineage
        // matches. Having neither means the insert is not attributed, which is not an error.
        val presentationLease = presentation
            ?: active?.openingPresentation?.takeIf { it.lineage == lineage }
            ?: return OpeningAdoptionPrepareResult.NotAttributed
        val authority = presentationLease.authority as? OpeningFinalAuthority
            ?: return openingInvalidState()
        val current = authority.owner
        // Unlike the impression path, this also rejects leases from a session that is no longer
        // active.
        if (active !== current || current.openingPresentation !== presentationLease) {
            return openingInvalidState()
        }
        val prepared = runCatching {
            current.tracker.prepareLifecycleInsertion(
                token = authority.token,
                insertedText = insertedText,
                insertedTextFingerprint = fingerprint(current.fingerprintScope, insertedText),
                origin = if (replacedPrevious) AdoptionInsertTrigger.CandidateReplacement
                else AdoptionInsertTrigger.CandidateSelection,
                chosenCandidateId = candidate.id,
                productContentId = productContent?.contentId,
                productRevisionId = productContent?.revisionId,
                productLifecycleRevision = productLifecycleRevision,
            )
        }.getOrNull() ?: return openingInvalidState()
        // A storage failure is reported apart from a tracker failure, which counts as invalid
        // state.
        if (!persistOrAbandon(current, prepared.items)) return openingStorageUnavailable()
        markOpeningLegalActivity(current)
        val lease = OpeningAdoptionInsertLease(
            OpeningInsertAuthority(
                current,
                prepared.token,
                insertedText,
                productContent,
                productLifecycleRevision,
            )
        )
        // Replacing the pending insert makes any earlier unsettled lease stale, and settling it
        // becomes a no-op.
        current.openingInsert = lease
        return OpeningAdoptionPrepareResult.Prepared(lease)
    }

    override fun settleCandidateInsert(
        insert: OpeningAdoptionInsertLease,
        terminal: OpeningAdoptionInsertTerminal,
    ) {
        val authority = insert.authority as? OpeningInsertAuthority ?: return
        val current = authority.owner
        if (current.openingInsert !== insert) return
        // Cleared before the tracker call, so a lease settles at most once even when the tracker
        // throws or persistence fails.
        current.openingInsert = null
        val resolution = when (terminal) {
            OpeningAdoptionInsertTerminal.Applied -> AdoptionLifecycleInsertResolution.Applied
            OpeningAdoptionInsertTerminal.Failed -> AdoptionLifecycleInsertResolution.Failed
            OpeningAdoptionInsertTerminal.Unknown -> AdoptionLifecycleInsertResolution.Unknown
        }
        val item = runCatching {
            current.tracker.settleLifecycleInsertion(
                token = authority.token,
                resolution = resolution,
                readScope = if (resolution == AdoptionLifecycleInsertResolution.Applied)
                    AdoptionInputReadScope.Windowed else AdoptionInputReadScope.None,
                failure = when (terminal) {
                    OpeningAdoptionInsertTerminal.Applied -> null
                    OpeningAdoptionInsertTerminal.Failed -> "host_rejected"
                    OpeningAdoptionInsertTerminal.Unknown -> "unknown"
                },
            )
        }.getOrNull() ?: return
        // An applied insert persists the inserted text with the item. Other terminals persist the
        // item alone.
        val recorded = if (terminal == OpeningAdoptionInsertTerminal.Applied) {
            persistInsertedContent(current, item, authority.text)
        } else {
            persistOrAbandon(current, listOf(item))
        }
        if (!recorded) return
        markOpeningLegalActivity(current)
        if (terminal == OpeningAdoptionInsertTerminal.Applied) {
            // Recorded only for an applied insert that was persisted.
            current.insertedText = authority.text
        }
    }

    override fun closeLifecycle(
        binding: OpeningAdoptionLifecycleBinding,
        reason: OpeningAdoptionLifecycleCloseReason,
    ) {
        val generationOwner = (binding.generation?.authority as? Active)
            ?.takeIf { it.openingGeneration === binding.generation }
        // Each lease the binding carries must still be the current one for its owner. A single
        // stale lease makes the whole close a no-op.
        if (binding.generation != null && generationOwner == null) return
        val presentationOwner = (binding.presentation?.authority as? OpeningFinalAuthority)
            ?.takeIf { it.owner.openingPresentation === binding.presentation }
        if (binding.presentation != null && presentationOwner == null) return
        val current = generationOwner ?: presentationOwner?.owner ?: return
        // With both leases present, they must belong to the same session.
        if (binding.presentation != null && current !== presentationOwner?.owner) return
        // With no presentation lease, the token falls back to the final lease, so a close before
        // any presentation can still end the lifecycle.
        val token = presentationOwner?.token
            ?: (current.openingFinal?.authority as? OpeningFinalAuthority)?.token
        val lifecycleItem = token?.let { activeToken ->
            runCatching {
                when (reason) {
                    OpeningAdoptionLifecycleCloseReason.Reset ->
                        current.tracker.closeResultLifecycle(activeToken, AdoptionEventName.ResultReset, "reset")
                    OpeningAdoptionLifecycleCloseReason.Regenerated ->
                        current.tracker.closeResultLifecycle(activeToken, AdoptionEventName.ResultRegenerated, "regenerated")
                    OpeningAdoptionLifecycleCloseReason.Dismissed ->
                        current.tracker.closeResultLifecycle(activeToken, AdoptionEventName.ResultDismissed, "user_closed")
                    OpeningAdoptionLifecycleCloseReason.Sent -> null
                    OpeningAdoptionLifecycleCloseReason.ContextLost ->
                        current.tracker.closeResultLifecycle(activeToken, AdoptionEventName.ResultContextLost, "host_fence_changed")
                    OpeningAdoptionLifecycleCloseReason.SourceChanged ->
                        current.tracker.closeResultLifecycle(activeToken, AdoptionEventName.ResultContextLost, "host_app_changed")
                    OpeningAdoptionLifecycleCloseReason.GenerationStopped ->
                        current.tracker.discardLifecyclePresentation(activeToken, "client_cancelled")
                    OpeningAdoptionLifecycleCloseReason.GenerationFailed ->
                        current.tracker.discardLifecyclePresentation(activeToken, "unknown")
                }
            }.getOrNull()
        }
        // Sent produces no lifecycle item but still deletes the stored resume checkpoint. With
        // neither a checkpoint nor an item there is nothing to write, so the close counts as
        // recorded.
        val recorded = current.openingResumeReference?.let { expected ->
            persistOpeningResumeOrAbandon(
                current,
                listOfNotNull(lifecycleItem),
                AdoptionOpeningResumeMutation.DeleteExpected(expected),
            )
        } ?: lifecycleItem?.let { persistOrAbandon(current, listOf(it)) } ?: true
        // The resume reference is dropped only once the delete was persisted; on failure it stays
        // set.
        if (recorded) current.openingResumeReference = null
        // Only these reasons end the active session. Dismissed, Sent, Regenerated and the
        // generation stops keep it, and a newer session that has already replaced this one is
        // never cleared.
        if (active === current && reason in setOf(
                OpeningAdoptionLifecycleCloseReason.Reset,
                OpeningAdoptionLifecycleCloseReason.ContextLost,
                OpeningAdoptionLifecycleCloseReason.SourceChanged,
            )
        ) {
            active = null
        }
    }

    private companion object
}
