package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.HelpReplyAdoptionCandidate
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionContentPhase
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertResolution
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionLifecycleReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPreparedSingleRevision
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPreviewAction
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionSingleRevision
import ai.prileno.keyboard.app.surface.OpeningAdoptionHostFenceProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionResumeProof
import ai.prileno.keyboard.core.AdoptionCandidate
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionHostCapabilities
import ai.prileno.keyboard.core.AdoptionImeSurface
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionInsertTrigger
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionPresentationKind
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionTaskType

import java.util.Locale

class AndroidAdoptionRuntime(
    private val originClient: () -> AdoptionOriginClient,
    private val fingerprint: (scope: String, text: String) -> String,
    private val nowMs: () -> Long,
    private val observedActionProducerCapable: Boolean,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    /**
     * Binds a tracker token to its owner, so later lease callbacks can mark activity on the right
     * owner.
     */
    private class HelpPresentation(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
    ) : HelpReplyAdoptionPresentationLease

    // Reuses the previous interaction only when it is still fresh and the source and host fence match.
    private fun adoptRegenerateInteractionIfProven(
        current: Active,
        proof: OpeningAdoptionResumeProof,
    ) {
        val candidate = current.regenerateReuseCandidate ?: return
        // The candidate is cleared before any check, so it is single-use: a failed check below
        // drops it and the next resume starts a fresh interaction.
        current.regenerateReuseCandidate = null
        val now = nowMs()
        // Both limits must hold: idle time since the last legal activity is at most 30 minutes,
        // and total age since the interaction started is at most 2 hours.
        if (
            !withinReuseWindow(now, candidate.lastLegalActivityAtMs, REGENERATE_IDLE_TIMEOUT_MS) ||
            !withinReuseWindow(now, candidate.interactionStartedAtMs, ABSOLUTE_LIFETIME_TIMEOUT_MS)
        ) return
        // Reuse requires an available host fence; any other proof ends the attempt.
        val hostFence = proof.hostFence as? OpeningAdoptionHostFenceProof.Available ?: return
        val sourceFingerprint = runCatching {
            fingerprint(
                OPENING_REGENERATE_FINGERPRINT_SCOPE,
                proof.sourceToken,
            )
        }.getOrNull() ?: return
        // Both the source fingerprint and the exact text before the cursor must equal what the
        // candidate recorded.
        if (
            sourceFingerprint != candidate.sourceFingerprint ||
            hostFence.beforeCursor != candidate.exactHostFence
        ) return
        val tracker = runCatching {
            AdoptionSessionTracker(
                taskType = AdoptionTaskType.ScreenshotOpening,
                requestId = current.requestId,
                recordId = current.recordId,
                originClient = originClient(),
                context = AdoptionEventContext(host = hostCapabilities()),
                surface = AdoptionImeSurface.Opening,
                interactionId = candidate.interactionId,
                hasActionProducer = observedActionProducerCapable,
            )
        }.getOrElse { return }
        // Fields are assigned only after the tracker was built, so a construction failure leaves
        // `current` untouched.
        current.tracker = tracker
        // The scope includes the reused interaction id, so later revision fingerprints are keyed
        // to that interaction.
        current.fingerprintScope = "${current.recordId}:${tracker.interactionId}"
        // Both timestamps are carried over, so the 2-hour lifetime keeps counting from the
        // original start and is not reset by reuse.
        current.interactionStartedAtMs = candidate.interactionStartedAtMs
        current.lastLegalActivityAtMs = candidate.lastLegalActivityAtMs
    }

    /**
     * Returns false if the clock reads earlier than the start or the subtraction overflows. For
     * example, now=10_000, start=4_000 and window=5_000 give elapsed 6_000, which is outside the
     * window.
     */
    private fun withinReuseWindow(currentTimeMs: Long, startMs: Long, windowMs: Long): Boolean {
        if (currentTimeMs < startMs) return false
        val elapsed = runCatching { Math.subtractExact(currentTimeMs, startMs) }
            .getOrNull() ?: return false
        return elapsed <= windowMs
    }

    private fun markOpeningLegalActivity(current: Active) {
        val now = nowMs()
        // Activity time only moves forward, so a clock that steps back cannot shorten the idle
        // window.
        if (now >= current.lastLegalActivityAtMs) {
            current.lastLegalActivityAtMs = now
        }
    }

    private fun markHelpLegalActivity(current: Active) {
        val now = nowMs()
        if (now >= current.lastLegalActivityAtMs) {
            current.lastLegalActivityAtMs = now
        }
    }

    private fun hostCapabilities(): AdoptionHostCapabilities {
        // Capable and available come from one call, so the two flags always agree.
        val canSend = canDispatchDirectSend()
        return AdoptionHostCapabilities(
            hasInputTarget = true,
            inputReadScope = AdoptionInputReadScope.Windowed,
            directSendCapable = canSend,
            directSendAvailable = canSend,
        )
    }

    override fun prepareSingleRevision(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision> {
        val current = helpOwner(generation) ?: return helpMetadataUnavailable()
        // Empty text is rejected before any tracker call.
        if (revision.text.isEmpty()) return helpMetadataUnavailable()
        val prepared = runCatching {
            when (revision.phase) {
                HelpReplyAdoptionContentPhase.Preview ->
                    current.tracker.preparePreviewRevision(
                        candidate = AdoptionCandidate(
                            id = revision.candidateId,
                            index = revision.candidateIndex,
                        ),
                        revision = revision.revision,
                        text = revision.text,
                        fingerprint = fingerprint(current.fingerprintScope, revision.text),
                        productContentId = revision.productContent?.contentId,
                        productContentRevisionId = revision.productContent?.revisionId,
                        productLifecycleRevision = revision.productLifecycleRevision,
                    )
                // Final needs the presentation from finalReceived. Without it, `error` throws
                // inside runCatching and the call returns metadata-unavailable.
                HelpReplyAdoptionContentPhase.Final ->
                    current.helpFinal
                        ?.let {
                            current.tracker.prepareLifecycleInsertion(
                                token = it.token,
                                text = revision.text,
                                insertedFingerprint = fingerprint(current.fingerprintScope, revision.text),
                                trigger = AdoptionInsertTrigger.AutomaticGeneration,
                                productContentId = revision.productContent?.contentId,
                                productContentRevisionId = revision.productContent?.revisionId,
                                productLifecycleRevision = revision.productLifecycleRevision,
                            )
                        }
                        ?: error("final result was not received")
            }
        }.getOrNull() ?: return helpMetadataUnavailable()
        // Items are persisted before activity is marked or a lease is returned. If persisting
        // fails, nothing is handed back to the caller.
        if (!persistOrAbandon(current, prepared.items)) return helpMetadataUnavailable()
        markHelpLegalActivity(current)
        val presentation = when (revision.phase) {
            HelpReplyAdoptionContentPhase.Preview -> {
                val existing = current.helpPreview
                // An identical token (same reference) reuses the existing lease so callers holding
                // it stay valid. A new token replaces helpPreview.
                if (existing?.token === prepared.presentation) {
                    existing
                } else {
                    HelpPresentation(current, prepared.presentation).also {
                        current.helpPreview = it
                    }
                }
            }
            // The final revision must belong to the same presentation token that finalReceived
            // issued.
            HelpReplyAdoptionContentPhase.Final ->
                current.helpFinal?.takeIf { it.token === prepared.presentation }
                    ?: return helpMetadataUnavailable()
        }
        return HelpReplyAdoptionPrepareResult.Prepared(
            HelpReplyAdoptionPreparedSingleRevision(
                insert = HelpInsert(
                    owner = current,
                    token = prepared.token,
                    text = revision.text,
                    productContent = revision.productContent,
                    productLifecycleRevision = revision.productLifecycleRevision,
                ),
                presentation = presentation,
            ),
        )
    }

    override fun settleSingleRevision(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement = settleHelpInsert(insert, resolution)

    override fun finalReceived(
        generation: HelpReplyAdoptionGenerationLease,
        candidates: List<HelpReplyAdoptionCandidate>,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> {
        val current = helpOwner(generation) ?: return helpMetadataUnavailable()
        if (!isValidCandidateRoster(candidates.map { Triple(it.id, it.index, it.text) })) {
            return helpMetadataUnavailable()
        }
        // A final result is accepted only once per owner.
        if (current.helpFinal != null) return helpMetadataUnavailable()
        val prepared = runCatching {
            current.tracker.receiveFinalResult(
                candidateCount = candidates.size,
                presentationKind = if (candidates.size == 1) {
                    AdoptionPresentationKind.HostInput
                } else {
                    AdoptionPresentationKind.CandidatePanel
                },
                candidates = candidates.map { AdoptionCandidate(it.id, it.index) },
            )
        }.getOrNull() ?: return helpMetadataUnavailable()
        if (!persistOrAbandon(current, prepared.items)) return helpMetadataUnavailable()
        markHelpLegalActivity(current)
        return HelpReplyAdoptionPrepareResult.Prepared(
            HelpPresentation(current, prepared.token).also { current.helpFinal = it },
        )
    }

    override fun presentationCommitted(presentation: HelpReplyAdoptionPresentationLease): HelpReplyAdoptionSettlement =
        appendHelpPresentation(presentation) { current, token ->
            current.tracker.recordPresentationCommitted(token)
        }
            .also { settlement ->
                if (settlement == HelpReplyAdoptionSettlement.Recorded) {
                    (presentation as? HelpPresentation)?.let { markHelpLegalActivity(it.owner) }
                }
            }

    override fun presentationImpressed(presentation: HelpReplyAdoptionPresentationLease): HelpReplyAdoptionSettlement =
        appendHelpPresentationItems(
            presentation,
        ) { current, token ->
            current.tracker.recordPresentationImpressed(token)
        }.also { settlement ->
            if (settlement == HelpReplyAdoptionSettlement.Recorded) {
                (presentation as? HelpPresentation)?.let { markHelpLegalActivity(it.owner) }
            }
        }

    override fun freezeSinglePreview(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
        action: HelpReplyAdoptionPreviewAction,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> {
        val current = helpOwner(generation) ?: return helpMetadataUnavailable()
        val preview = current.helpPreview ?: return helpMetadataUnavailable()
        val items = runCatching {
            current.tracker.freezePreview(
                token = preview.token,
                revision = revision.revision,
                action = action.name.lowercase(Locale.ROOT),
            )
        }.getOrNull() ?: return helpMetadataUnavailable()
        if (!persistOrAbandon(current, items)) return helpMetadataUnavailable()
        markHelpLegalActivity(current)
        return HelpReplyAdoptionPrepareResult.Prepared(generation)
    }

    override fun discardPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement = appendHelpPresentation(presentation) { current, token ->
        current.tracker.discardLifecyclePresentation(token, helpReason(reason))
    }

    private companion object {
        /**
         * 30 × 60 × 1,000 = 1,800,000 ms.
         */
        const val REGENERATE_IDLE_TIMEOUT_MS = 30L * 60L * 1_000L
        /**
         * 2 × 60 × 60 × 1,000 = 7,200,000 ms.
         */
        const val ABSOLUTE_LIFETIME_TIMEOUT_MS = 2L * 60L * 60L * 1_000L
        const val OPENING_REGENERATE_FINGERPRINT_SCOPE = "opening-regenerate-source"
    }
}
