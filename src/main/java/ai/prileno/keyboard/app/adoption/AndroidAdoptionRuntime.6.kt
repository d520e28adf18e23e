package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentEligibility
import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionPreparedSplit
import ai.prileno.keyboard.app.surface.AdoptionSplitInsertionResolution
import ai.prileno.keyboard.app.surface.AdoptionSplitPrepareResult
import ai.prileno.keyboard.app.surface.AdoptionSplitSettlement
import ai.prileno.keyboard.app.surface.AdoptionSplitTerminalBatch
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionDispatchResult
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionObservationAuthority
import ai.prileno.keyboard.core.AdoptionObservationReason
import ai.prileno.keyboard.core.AdoptionObservedAction
import ai.prileno.keyboard.core.AdoptionOperationRollbackToken
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import ai.prileno.keyboard.core.AdoptionVerification
import java.util.IdentityHashMap

/**
 * Bridges adoption reporter calls to the tracker of the owning live content. Every tracker result
 * is persisted before success is reported, and the live content is touched only after a successful
 * persist.
 */
class AndroidAdoptionRuntime(
    // Maps (fingerprint scope, text) to a text fingerprint.
    private val fingerprint: (String, String) -> String,
    // Asserts that the caller runs on the capture lane.
    private val assertCaptureLane: () -> Unit,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    /**
     * Keyed by identity, so only the exact token instance returned by beginSplit finds its owner.
     * An equal but distinct token gets MetadataUnavailable.
     */
    private val splitOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val operationRollbackOwners =
        IdentityHashMap<AdoptionOperationRollbackToken, OperationRollbackOwner>()

    override fun observeSplitVerification(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        verification: AdoptionVerification,
    ): AdoptionSplitSettlement {
        assertCaptureLane()
        val state = unexpiredLiveContentState(content)
            ?: return AdoptionSplitSettlement.MetadataUnavailable
        // An action from a different content instance than the live state is not recorded against
        // it.
        if (!canCapture() ||
            state.reference.contentInstanceId != action.contentInstanceId
        ) {
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        // Tracker exceptions and null results both become MetadataUnavailable.
        val items = runCatching {
            state.owner.tracker.observeSplitVerification(action, verification)
        }.getOrNull() ?: return AdoptionSplitSettlement.MetadataUnavailable
        // No items means nothing to persist; this counts as Recorded but does not touch the live
        // content.
        if (items.isEmpty()) return AdoptionSplitSettlement.Recorded
        val persisted = persistOrAbandon(state.owner, items)
        if (persisted) touchLiveContent(state)
        return if (persisted) AdoptionSplitSettlement.Recorded
        else AdoptionSplitSettlement.MetadataUnavailable
    }

    override fun observeSplitTerminalBatch(
        content: AdoptionLiveContentHandle,
        batch: AdoptionSplitTerminalBatch,
    ): AdoptionSplitSettlement {
        assertCaptureLane()
        val state = unexpiredLiveContentState(content)
            ?: return AdoptionSplitSettlement.MetadataUnavailable
        if (!canCapture() ||
            state.reference.contentInstanceId != batch.returnAction.contentInstanceId
        ) {
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        // Without a full segment proof, the tracker still gets an observation to settle the batch
        // with: unobservable, no read scope, no authority, reason ProofMissing, zero latency.
        val observation = batch.fullSegmentProof?.toObservation()
            ?: AdoptionContentObservation(
                fingerprint = "",
                match = AdoptionContentMatch.Unobservable,
                inputReadScope = AdoptionInputReadScope.None,
                attributionConfidence = AdoptionAttributionConfidence.None,
                authority = AdoptionObservationAuthority.Unavailable,
                reason = AdoptionObservationReason.ProofMissing,
                readLatencyMillis = 0L,
            )
        val items = runCatching {
            state.owner.tracker.observeSplitTerminalBatch(
                insertAction = batch.insertAction,
                returnAction = batch.returnAction,
                observation = observation,
                verification = batch.verification,
            )
        }.getOrNull() ?: return AdoptionSplitSettlement.MetadataUnavailable
        if (items.isEmpty()) return AdoptionSplitSettlement.Recorded
        val persisted = persistOrAbandon(state.owner, items)
        if (persisted) touchLiveContent(state)
        return if (persisted) AdoptionSplitSettlement.Recorded
        else AdoptionSplitSettlement.MetadataUnavailable
    }

    override fun beginSplit(
        segments: List<String>,
    ): AdoptionSplitPrepareResult<AdoptionPreparedSplit> =
        when (val eligibility = liveContentEligibility()) {
            is AdoptionLiveContentEligibility.Attributed ->
                beginSplit(eligibility.content, segments)
            is AdoptionLiveContentEligibility.Expired -> {
                // Expired content is expired here before the split is declined.
                expireLiveContent(eligibility.content)
                AdoptionSplitPrepareResult.NotExpected
            }
            AdoptionLiveContentEligibility.NotAttributed -> AdoptionSplitPrepareResult.NotExpected
        }

    override fun beginSplit(
        content: AdoptionLiveContentHandle,
        segments: List<String>,
    ): AdoptionSplitPrepareResult<AdoptionPreparedSplit> {
        assertCaptureLane()
        // Without direct send, a split is not expected at all, so this returns NotExpected rather
        // than an unavailable result, before any lookup.
        if (!canDispatchDirectSend()) return AdoptionSplitPrepareResult.NotExpected
        val state = liveContentState(content)
            ?: return splitMetadataUnavailable()
        if (!canCapture()) return splitMetadataUnavailable()
        val current = state.owner
        val send = runCatching {
            current.tracker.prepareSplitSend(segments)
        }.getOrNull() ?: return splitMetadataUnavailable()
        if (!persistOrAbandon(current, send.items)) return splitMetadataUnavailable()
        // The owner is registered only after the prepared items persist. A failed persist leaves
        // no owner, so every later call on this token returns MetadataUnavailable.
        splitOwners[send.token] = state
        touchLiveContent(state)
        return AdoptionSplitPrepareResult.Prepared(
            AdoptionPreparedSplit(
                send.token,
                send.firstSegmentToken,
            ),
        )
    }

    override fun prepareSplitSegmentInsertion(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken> {
        assertCaptureLane()
        // The caller's text must equal the split's own segment at that index; an out-of-range
        // index reads null and also fails. This rejection leaves the split's effects in place.
        if (split.segments.getOrNull(segmentIndex) != segment)
            return splitMetadataUnavailable()
        val state = splitOwners[split] ?: return splitMetadataUnavailable()
        // Losing capture or direct-send after the split began revokes the whole split's effects,
        // not just this segment.
        if (!canCapture() || !canDispatchDirectSend()) {
            revokeSplitEffects(split)
            return splitMetadataUnavailable()
        }
        val current = state.owner
        val prepared = runCatching {
            current.tracker.prepareSplitSegmentInsertion(
                split,
                segmentIndex,
            )
        }.getOrNull()
            ?: run {
                revokeSplitEffects(split)
                return splitMetadataUnavailable()
            }
        if (!persistOrAbandon(current, prepared.items)) {
            revokeSplitEffects(split)
            return splitMetadataUnavailable()
        }
        return AdoptionSplitPrepareResult.Prepared(prepared.token)
    }

    override fun settleSplitSegmentInsertion(
        token: AdoptionSplitSegmentToken,
        resolution: AdoptionSplitInsertionResolution,
    ): AdoptionSplitSettlement {
        // Settlement needs only a registered split owner. It does not assert the capture lane or
        // recheck capture and direct-send, so an insertion prepared earlier can still be settled.
        val state = splitOwners[token.split]
            ?: return AdoptionSplitSettlement.MetadataUnavailable
        val current = state.owner
        val item = runCatching {
            when (resolution) {
                // The fingerprint comes from the split's stored segment at the token's index, not
                // from caller text, and is read with a windowed scope.
                AdoptionSplitInsertionResolution.Applied -> current.tracker.splitSegmentInserted(
                    token,
                    fingerprint(
                        current.fingerprintScope,
                        token.split.segments[token.segmentIndex],
                    ),
                    AdoptionInputReadScope.Windowed,
                )
                is AdoptionSplitInsertionResolution.Failed ->
                    current.tracker.splitSegmentInsertFailed(
                        token,
                        resolution.reasonCode,
                    )
                is AdoptionSplitInsertionResolution.Unknown ->
                    current.tracker.splitSegmentInsertUnknown(
                        token,
                        resolution.reasonCode,
                    )
            }
        }.getOrNull() ?: run {
            // A tracker failure here revokes the split, unlike the observe paths, which only
            // report MetadataUnavailable.
            revokeSplitEffects(token.split)
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        return if (persistOrAbandon(current, listOf(item))) {
            touchLiveContent(state)
            AdoptionSplitSettlement.Recorded
        } else {
            revokeSplitEffects(token.split)
            AdoptionSplitSettlement.MetadataUnavailable
        }
    }

    override fun commitSplitSegmentSendIntent(
        token: AdoptionSplitSegmentToken,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken> {
        assertCaptureLane()
        if (token.split.segments.getOrNull(token.segmentIndex) != segment)
            return splitMetadataUnavailable()
        val state = splitOwners[token.split] ?: return splitMetadataUnavailable()
        if (!canCapture() || !canDispatchDirectSend()) {
            revokeSplitEffects(token.split)
            return splitMetadataUnavailable()
        }
        val current = state.owner
        val item = runCatching {
            // The observation and the fingerprint both come from the caller's segment text, which
            // was checked against the split above.
            current.tracker.prepareSplitSegmentSendIntent(
                token = token,
                observation = observationForKnownText(segment),
                textFingerprint = fingerprint(
                    current.fingerprintScope,
                    segment,
                ),
            )
        }.getOrNull() ?: run {
            revokeSplitEffects(token.split)
            return splitMetadataUnavailable()
        }
        if (!persistOrAbandon(current, listOf(item))) {
            revokeSplitEffects(token.split)
            return splitMetadataUnavailable()
        }
        touchLiveContent(state)
        // Success hands back the same segment token, now carrying a persisted send intent.
        return AdoptionSplitPrepareResult.Prepared(token)
    }

    override fun recordSplitSegmentDispatched(
        token: AdoptionSplitSegmentToken,
        result: AdoptionDispatchResult,
    ): AdoptionSplitSettlement =
        appendSplitSettlement(token) { current ->
            current.tracker.splitSegmentDispatched(token, result)
        }

    override fun abortSplitSegmentDispatch(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionSplitSettlement =
        appendSplitSettlement(token) { current ->
            current.tracker.splitSegmentDispatchAborted(token, reasonCode)
        }

    /**
     * Returns nothing, so failures show only as revoked split effects. The verification is
     * recorded as one read attempt with a 2,000 ms interval.
     */
    override fun verifySplitSegment(
        token: AdoptionSplitSegmentToken,
        verification: AdoptionVerification,
        reasonCode: String?,
    ) {
        // Verification for a split with no owner is silently dropped.
        val state = splitOwners[token.split] ?: return
        val item = runCatching {
            state.owner.tracker.splitSegmentVerified(
                token = token,
                verification = verification,
                readAttempts = 1,
                readIntervalMillis = 2_000,
                reasonCode = reasonCode,
            )
        }.getOrNull()
        if (item == null) {
            revokeSplitEffects(token.split)
            return
        }
        if (persistOrAbandon(state.owner, listOf(item))) {
            touchLiveContent(state)
        } else {
            revokeSplitEffects(token.split)
        }
    }

    override fun prepareOperationRollback(
        failedSegment: AdoptionSplitSegmentToken,
        restoredText: String,
    ): AdoptionSplitPrepareResult<AdoptionOperationRollbackToken> {
        assertCaptureLane()
        val split = failedSegment.split
        val state = splitOwners[split] ?: return splitMetadataUnavailable()
        if (!canCapture() || !canDispatchDirectSend()) {
            revokeSplitEffects(split)
            return splitMetadataUnavailable()
        }
        val current = state.owner
        val prepared = runCatching {
            current.tracker.prepareOperationRollback(
                failed = failedSegment,
                restoredText = restoredText,
                restoredFingerprint = fingerprint(
                    current.fingerprintScope,
                    restoredText,
                ),
            )
        }.getOrNull() ?: run {
            revokeSplitEffects(split)
            return splitMetadataUnavailable()
        }
        if (!persistOrAbandon(current, prepared.items)) {
            revokeSplitEffects(split)
            return splitMetadataUnavailable()
        }
        // The rollback token is registered only after its items persist, and it is linked both to
        // the split and to that split's live content state.
        operationRollbackOwners[prepared.token] = OperationRollbackOwner(split, state)
        touchLiveContent(state)
        return AdoptionSplitPrepareResult.Prepared(prepared.token)
    }

    private companion object
}
