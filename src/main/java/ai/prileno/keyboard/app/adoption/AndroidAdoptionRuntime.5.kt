package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.app.surface.AdoptionDirectHostObservation
import ai.prileno.keyboard.app.surface.AdoptionDirectSettlement
import ai.prileno.keyboard.app.surface.AdoptionLiveContentEligibility
import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import ai.prileno.keyboard.app.surface.AdoptionSplitSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionContentPhase
import ai.prileno.keyboard.core.AdoptionImeSurface
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionObservationAuthority
import ai.prileno.keyboard.core.AdoptionObservationReason
import ai.prileno.keyboard.core.AdoptionObservedAction
import ai.prileno.keyboard.core.AdoptionObservedPhasePromotion
import ai.prileno.keyboard.core.AdoptionOperationRollbackToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

class AndroidAdoptionRuntime(
    private val fingerprint: (String, String) -> String,
    private val nowMs: () -> Long,
    private val assertCaptureLane: () -> Unit,
    private val persistLiveContent: (List<AdoptionBatchItem>, AdoptionLiveContentMutation) -> Unit,
    private val onLiveContentAvailable:
        (AdoptionLiveContentIdentity, String, AdoptionObservationArmReason) -> Unit,
    private val onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    private var active: Active? = null
    /**
     * Tokens and handles are matched by reference, not equals, so only the exact object handed out
     * earlier finds its owner.
     */
    private val splitOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val revokedSplitTerminalOwners =
        IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val operationRollbackOwners =
        IdentityHashMap<AdoptionOperationRollbackToken, OperationRollbackOwner>()
    private val appliedRollbackRestorations =
        IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val liveContents = IdentityHashMap<RuntimeLiveContentHandle, LiveContentState>()
    /**
     * Held atomically because liveContentEligibility reads it without asserting the capture lane.
     */
    private val currentLiveContent = AtomicReference<LiveContentSnapshot?>(null)

    private companion object

    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle

    override fun moveToTextKeyboard() {
        assertCaptureLane()
        active?.tracker?.moveWithinIme(AdoptionImeSurface.TextKeyboard)
    }

    override fun abandonAttribution() {
        assertCaptureLane()
        // Identities are collected before the maps are cleared because the snapshots read from the
        // states being dropped. Several states may share one identity, so it is retired only once.
        val identities = liveContents.values.map { snapshot(it).identity }.distinct()
        active = null
        splitOwners.clear()
        revokedSplitTerminalOwners.clear()
        operationRollbackOwners.clear()
        appliedRollbackRestorations.clear()
        liveContents.clear()
        currentLiveContent.set(null)
        // Retirement callbacks run only after all state is gone, and each runs in its own
        // runCatching so one failing callback cannot stop the rest.
        identities.forEach { identity -> runCatching { onLiveContentRetired(identity) } }
    }

    override fun liveContentEligibility(): AdoptionLiveContentEligibility {
        // An expired snapshot still returns its handle so the caller can pass it to
        // expireLiveContent.
        val snapshot = currentLiveContent.get() ?: return AdoptionLiveContentEligibility.NotAttributed
        val currentTime = nowMs()
        return if (isExpired(snapshot, currentTime)) {
            AdoptionLiveContentEligibility.Expired(snapshot.handle)
        } else {
            AdoptionLiveContentEligibility.Attributed(snapshot.handle, snapshot.identity)
        }
    }

    override fun expireLiveContent(content: AdoptionLiveContentHandle) {
        assertCaptureLane()
        // Handles not created by this runtime are ignored.
        val handle = content as? RuntimeLiveContentHandle ?: return
        val state = liveContents[handle] ?: return
        // Only the currently installed content can expire. A stale handle that is still in the map
        // returns here.
        val snapshot = currentLiveContent.get()
            ?.takeIf { candidate -> candidate.handle === handle }
            ?: return
        val currentTime = nowMs()
        // Two-hour interaction cap, then thirty-minute idle cap; the tracker takes seconds.
        val expiredAfterSeconds = when {
            // The interaction cap is checked first, so it is reported when both have passed. For
            // example, 7,200,000 ms is 7,200 s.
            elapsedAtOrBeyond(currentTime, snapshot.interactionStartedAtMs, 7_200_000L) -> 7_200L
            elapsedAtOrBeyond(currentTime, snapshot.lastActivityAtMs, 1_800_000L) -> 1_800L
            else -> return
        }
        // If the tracker throws or returns null, the content stays live and nothing is persisted.
        val item = runCatching {
            state.owner.tracker.expireActiveContent(
                state.reference.contentInstanceId,
                expiredAfterSeconds.toInt(),
            )
        }.getOrNull() ?: return
        // A persistence failure is swallowed, and the content is retired either way.
        runCatching {
            persistLiveContent(listOf(item), deleteMutation(state, AdoptionLiveContentDeleteReason.Expired))
        }
        retireLiveContent(state)
    }

    override fun observePhasePromotion(promotion: ProductPhasePromotion): AdoptionDirectSettlement {
        assertCaptureLane()
        val sourceText = promotion.captureFinalSourceText()
        if (sourceText.isEmpty()) return AdoptionDirectSettlement.MetadataUnavailable
        val snapshot = currentLiveContent.get() ?: return AdoptionDirectSettlement.MetadataUnavailable
        val state = liveContents[snapshot.handle]
            ?.takeIf { it.handle === snapshot.handle }
            ?: return AdoptionDirectSettlement.MetadataUnavailable
        if (state.reference.contentInstanceId != promotion.contentInstanceId) {
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        // A replay of the already applied promotion counts as Recorded only if the source text is
        // unchanged.
        if (state.lastPromotionId == promotion.promotionId &&
            state.contentRevisionId == promotion.finalRevisionId &&
            state.productLifecycleRevision == promotion.productLifecycleRevision &&
            state.contentPhase == AdoptionContentPhase.Final
        ) {
            return if (state.sourceText == sourceText) {
                AdoptionDirectSettlement.Recorded
            } else {
                AdoptionDirectSettlement.MetadataUnavailable
            }
        }
        // Overflow gives null, which only happens at Long.MAX_VALUE, and that case is already
        // rejected by the >= test below.
        val nextRevision = runCatching { Math.addExact(state.productLifecycleRevision, 1L) }.getOrNull()
        // The lifecycle revision must rise strictly. A step of exactly one also requires the
        // preview revision to match. Example: from 4, promotion 5 must name the current revision,
        // while promotion 7 need not.
        if (state.contentPhase != AdoptionContentPhase.Preview ||
            state.productLifecycleRevision >= promotion.productLifecycleRevision ||
            (nextRevision == promotion.productLifecycleRevision &&
                state.contentRevisionId != promotion.previewRevisionId)
        ) {
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        val current = state.owner
        val textFingerprint = runCatching { fingerprint(current.fingerprintScope, sourceText) }.getOrNull()
            ?: return AdoptionDirectSettlement.MetadataUnavailable
        val items = runCatching {
            current.tracker.observePhasePromotion(
                AdoptionObservedPhasePromotion(
                    promotionId = promotion.promotionId,
                    contentInstanceId = promotion.contentInstanceId,
                    previewRevisionId = promotion.previewRevisionId,
                    finalRevisionId = promotion.finalRevisionId,
                    productLifecycleRevision = promotion.productLifecycleRevision,
                    occurredAtUptimeMs = promotion.occurredAtUptimeMs,
                ),
                sourceText,
                textFingerprint,
            )
        }.getOrNull() ?: return AdoptionDirectSettlement.MetadataUnavailable
        val generatedLength = current.tracker.activeContentGeneratedLength()
            ?: return AdoptionDirectSettlement.MetadataUnavailable
        // On failure the content is retired and none of the state fields below change.
        if (!persistOrAbandon(current, items)) {
            retireLiveContent(state)
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        // State moves to Final only after the tracker items were persisted.
        state.contentRevisionId = promotion.finalRevisionId
        state.productLifecycleRevision = promotion.productLifecycleRevision
        state.contentPhase = AdoptionContentPhase.Final
        state.lastPromotionId = promotion.promotionId
        state.sourceText = sourceText
        state.generatedTextFingerprint = textFingerprint
        state.generatedLength = generatedLength
        markHelpLegalActivity(current)
        installLiveContent(state)
        return AdoptionDirectSettlement.Recorded
    }

    override fun observeDirectAction(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        observation: AdoptionDirectHostObservation,
    ): AdoptionDirectSettlement {
        assertCaptureLane()
        val state = unexpiredLiveContentState(content) ?: return AdoptionDirectSettlement.MetadataUnavailable
        if (!canCapture()) return AdoptionDirectSettlement.MetadataUnavailable
        // Every revision field must match exactly. An action built against an older revision or
        // promotion is rejected.
        if (
            state.reference.contentInstanceId != action.contentInstanceId ||
            state.contentRevisionId != action.contentRevisionId ||
            state.contentPhase != action.contentPhase ||
            state.productLifecycleRevision != action.productLifecycleRevision ||
            state.lastPromotionId != action.promotionId
        ) {
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        val typed = observation.typedProof?.toObservation()
        val tracker = state.owner.tracker
        val normalizedObservation = typed ?: unavailableObservation()
        // Without a typed proof, authority and reason are derived from the read scope of the
        // unavailable observation.
        val authority = typed?.observationAuthority ?: when (normalizedObservation.observationScope) {
            AdoptionInputReadScope.Full -> AdoptionObservationAuthority.FullEditor
            AdoptionInputReadScope.Windowed -> AdoptionObservationAuthority.Windowed
            AdoptionInputReadScope.None -> AdoptionObservationAuthority.Unavailable
        }
        val reason = typed?.observationReason ?: when (authority) {
            AdoptionObservationAuthority.FullEditor -> AdoptionObservationReason.None
            AdoptionObservationAuthority.FullSegment -> AdoptionObservationReason.ScopeMismatch
            AdoptionObservationAuthority.Windowed -> AdoptionObservationReason.ProofIncomplete
            AdoptionObservationAuthority.Unavailable -> AdoptionObservationReason.ProofMissing
        }
        // The fallback places proof completion 1 ms before the host invocation, for example 5000
        // becomes 4999. A non-positive invocation time gives 0.
        val completedAt = typed?.proofCompletedAtUptimeMs
            ?: if (action.hostInvokingAtUptimeMs > 0L) action.hostInvokingAtUptimeMs - 1L else 0L
        val items = runCatching {
            tracker.observeDirectAction(
                action,
                normalizedObservation.copy(
                    observationAuthority = authority,
                    observationReason = reason,
                    proofCompletedAtUptimeMs = completedAt,
                ),
            )
        }.getOrNull() ?: return AdoptionDirectSettlement.MetadataUnavailable
        // No items means nothing to persist. The action is still Recorded, but the activity time
        // is not refreshed.
        if (items.isEmpty()) return AdoptionDirectSettlement.Recorded
        val persisted = persistOrAbandon(state.owner, items)
        // Activity is refreshed only after a successful persist.
        if (persisted) touchLiveContent(state)
        return if (persisted) AdoptionDirectSettlement.Recorded else AdoptionDirectSettlement.MetadataUnavailable
    }

    override fun rearmLiveContentObservation(reason: AdoptionObservationArmReason) {
        assertCaptureLane()
        val snapshot = currentLiveContent.get() ?: return
        val state = unexpiredLiveContentState(snapshot.handle) ?: return
        if (!canCapture()) return
        // Content with no source text has nothing to hand to the observer.
        val sourceText = state.sourceText ?: return
        onLiveContentAvailable(snapshot.identity, sourceText, reason)
    }

    override fun observeSplitAction(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        segmentText: String,
    ): AdoptionSplitSettlement {
        assertCaptureLane()
        val state = unexpiredLiveContentState(content) ?: return AdoptionSplitSettlement.MetadataUnavailable
        if (!canCapture() || state.reference.contentInstanceId != action.contentInstanceId) {
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        // Checked only after the handle and capture checks, so a stale handle returns
        // MetadataUnavailable instead of throwing.
        require(segmentText.length > 0)
        // Split actions carry no content proof, so the observation is always unobservable with no
        // authority.
        val observation = AdoptionContentObservation(
            generatedTextFingerprint = "",
            contentMatch = AdoptionContentMatch.Unobservable,
            observationScope = AdoptionInputReadScope.None,
            attributionConfidence = AdoptionAttributionConfidence.None,
            observationAuthority = AdoptionObservationAuthority.Unavailable,
            observationReason = AdoptionObservationReason.ProofMissing,
            proofCompletedAtUptimeMs = 0L,
        )
        val items = runCatching {
            state.owner.tracker.observeSplitAction(action, observation)
        }.getOrNull() ?: return AdoptionSplitSettlement.MetadataUnavailable
        if (items.isEmpty()) return AdoptionSplitSettlement.Recorded
        val persisted = persistOrAbandon(state.owner, items)
        if (persisted) touchLiveContent(state)
        return if (persisted) AdoptionSplitSettlement.Recorded else AdoptionSplitSettlement.MetadataUnavailable
    }

}
