package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationProof
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertResolution
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionLifecycleReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionStorageFailure
import ai.prileno.keyboard.app.surface.OpeningAdoptionCandidate
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionContentPhase
import ai.prileno.keyboard.core.AdoptionEventName
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionLifecycleInsertResolution
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionTaskType
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

class AndroidAdoptionRuntime : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    private companion object {
        /**
         * 30 × 60,000 = 1,800,000 ms, so content with no activity for 30 minutes counts as
         * expired.
         */
        private const val HELP_PRESENTATION_IDLE_TIMEOUT_MS = 30L * 60_000L
        /**
         * 2 × 60 × 60,000 = 7,200,000 ms, so content expires two hours after its interaction
         * started, however active it is.
         */
        private const val HELP_PRESENTATION_MAX_AGE_MS = 2L * 60L * 60_000L
    }

    private class HelpGeneration(
        val owner: Active,
        val proof: HelpReplyAdoptionGenerationProof?,
    ) : HelpReplyAdoptionGenerationLease

    private class HelpPresentation(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
    ) : HelpReplyAdoptionPresentationLease

    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle

    private val liveContents: IdentityHashMap<RuntimeLiveContentHandle, LiveContentState>
    private val currentLiveContent: AtomicReference<LiveContentSnapshot?>
    private val nowMs: () -> Long
    private val persistOpeningResume: (List<AdoptionBatchItem>, AdoptionOpeningResumeMutation) -> Unit
    private var active: Active? = null
    private val onLiveContentAvailable: (
        AdoptionLiveContentIdentity,
        String,
        AdoptionObservationArmReason,
    ) -> Unit
    private val onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit
    private val fingerprint: (String, String) -> String
    private val recordContextGap: (
        AdoptionTaskType,
        AdoptionUnscopedGapStage,
        AdoptionUnscopedGapReason,
    ) -> Unit
    private val appendDurably: (List<AdoptionBatchItem>) -> Unit
    private val assertCaptureLane: () -> Unit

    /**
     * A different handle that was current is dropped and retired before the new one is installed,
     * so callers see the retirement of the old identity before the new one becomes available. Both
     * callbacks run inside runCatching, so a throwing listener cannot undo the install.
     */
    private fun installLiveContent(state: LiveContentState) {
        val previous = currentLiveContent.get()?.let { current -> liveContents[current.handle] }
        if (previous != null && previous.handle !== state.handle) {
            liveContents.remove(previous.handle)
            runCatching { onLiveContentRetired(previous.snapshot().identity) }
        }
        liveContents[state.handle] = state
        // The snapshot is a copy built from the state, so it is republished after every change to
        // the state.
        currentLiveContent.set(state.snapshot())
        state.sourceText?.let { sourceText ->
            runCatching {
                onLiveContentAvailable(
                    state.snapshot().identity,
                    sourceText,
                    if (state.contentPhase == AdoptionContentPhase.Final) {
                        AdoptionObservationArmReason.FinalContentReady
                    } else {
                        AdoptionObservationArmReason.ContentPublished
                    },
                )
            }
        }
    }

    /**
     * Content is live only if the handle is this runtime's own type, the current snapshot still
     * points at it, the map still holds it, and its instance is the one the owner's tracker
     * reports as active. Any other handle gives null.
     */
    private fun liveContentState(content: AdoptionLiveContentHandle): LiveContentState? {
        val handle = content as? RuntimeLiveContentHandle ?: return null
        val snapshot = currentLiveContent.get()
            ?.takeIf { it.handle === handle }
            ?: return null
        val state = liveContents[handle] ?: return null
        // Only the content instance the owner's tracker still considers active is live.
        return state.takeIf {
            it.reference.contentInstanceId == it.owner.tracker.activeContentInstanceId() &&
                snapshot.handle === it.handle
        }
    }

    /**
     * Expired content is torn down here, so a caller that asks about it afterwards gets null
     * rather than a stale state.
     */
    private fun unexpiredLiveContentState(content: AdoptionLiveContentHandle): LiveContentState? {
        val state = liveContentState(content) ?: return null
        val expired = isExpired(state.snapshot(), nowMs())
        if (!expired) return state
        expireLiveContent(content)
        return null
    }

    /**
     * A state that is no longer the one mapped for its handle is ignored. Both timestamps only
     * move forward, so a clock that steps back cannot shorten the idle window.
     */
    private fun touchLiveContent(state: LiveContentState) {
        if (liveContents[state.handle] !== state) return
        val timestamp = nowMs()
        if (timestamp >= state.lastActivityAtMs) state.lastActivityAtMs = timestamp
        if (timestamp >= state.owner.lastLegalActivityAtMs) {
            state.owner.lastLegalActivityAtMs = timestamp
        }
        currentLiveContent.set(state.snapshot())
    }

    private fun retireLiveContent(state: LiveContentState) {
        if (liveContents[state.handle] !== state) return
        val identity = state.snapshot().identity
        liveContents.remove(state.handle)
        // Clear the current snapshot only while it still points at this handle.
        while (true) {
            val current = currentLiveContent.get()
            if (current?.handle !== state.handle) break
            if (currentLiveContent.compareAndSet(current, null)) break
        }
        runCatching { onLiveContentRetired(identity) }
    }

    private fun LiveContentState.snapshot() = LiveContentSnapshot(
        handle,
        AdoptionLiveContentIdentity(
            reference.contentInstanceId,
            contentRevisionId,
            contentPhase,
            productLifecycleRevision,
        ),
        interactionStartedAtMs,
        lastActivityAtMs,
    )

    // Expired after the idle timeout since the last activity or the maximum age since the interaction started.
    private fun isExpired(snapshot: LiveContentSnapshot, currentTimeMs: Long): Boolean =
        elapsedAtOrBeyond(currentTimeMs, snapshot.lastActivityAtMs, HELP_PRESENTATION_IDLE_TIMEOUT_MS) ||
            elapsedAtOrBeyond(
                currentTimeMs,
                snapshot.interactionStartedAtMs,
                HELP_PRESENTATION_MAX_AGE_MS,
            )

    private fun elapsedAtOrBeyond(currentTimeMs: Long, startMs: Long, boundMs: Long): Boolean {
        // A clock reading earlier than the start, or a difference that overflows a Long, counts as
        // expired rather than as fresh.
        if (currentTimeMs < startMs) return true
        val elapsed = runCatching { Math.subtractExact(currentTimeMs, startMs) }.getOrNull()
            ?: return true
        return elapsed >= boundMs
    }

    /**
     * An empty batch succeeds without writing. On a write failure the active session is cleared
     * only if it is still the one passed in, so a newer session is not dropped. The return value
     * tells the caller whether the batch was stored.
     */
    private fun persistOrAbandon(current: Active, items: List<AdoptionBatchItem>): Boolean {
        assertCaptureLane()
        if (items.isEmpty()) return true
        val result = runCatching { appendDurably(items) }
        if (result.isSuccess) return true
        if (active === current) {
            active = null
        }
        return false
    }

    /**
     * There is no empty-list shortcut here, because the mutation is persisted even when there are
     * no items.
     */
    private fun persistOpeningResumeOrAbandon(
        current: Active,
        items: List<AdoptionBatchItem>,
        mutation: AdoptionOpeningResumeMutation,
    ): Boolean {
        assertCaptureLane()
        val result = runCatching { persistOpeningResume(items, mutation) }
        if (result.isSuccess) return true
        if (active === current) {
            active = null
        }
        return false
    }

    private fun recordOpeningResumeGap(reason: AdoptionUnscopedGapReason) {
        recordContextGap(
            AdoptionTaskType.ScreenshotOpening,
            AdoptionUnscopedGapStage.PresentationRestore,
            reason,
        )
    }

    /**
     * The first argument carries the resume id and the field name, so the same text under another
     * resume or field produces a different fingerprint.
     */
    private fun resumeFingerprint(
        reference: AdoptionOpeningResumeReference,
        field: String,
        value: String,
    ): String = fingerprint("opening-resume:${reference.resumeId}:$field", value)

    private fun resumeCandidatesMatch(
        reference: AdoptionOpeningResumeReference,
        stored: List<AdoptionOpeningResumeCandidate>,
        current: List<OpeningAdoptionCandidate>,
    ): Boolean {
        // Candidates are compared pairwise by position, so the same candidates in a different
        // order do not match. A candidate without a style matches only a stored style fingerprint
        // that is null.
        if (stored.size != current.size) return false
        return stored.zip(current).all { (storedCandidate, currentCandidate) ->
            storedCandidate.candidateId == currentCandidate.id &&
                storedCandidate.candidateIndex == currentCandidate.index &&
                storedCandidate.candidateStyleFingerprint == currentCandidate.style?.let {
                    resumeFingerprint(
                        reference,
                        "candidate-style:${currentCandidate.index}:${currentCandidate.id}",
                        it,
                    )
                } &&
                storedCandidate.textFingerprint == resumeFingerprint(
                    reference,
                    "candidate:${currentCandidate.index}:${currentCandidate.id}",
                    currentCandidate.text,
                )
        }
    }

    /**
     * A lease resolves only while its owner is the active session and it is still that session's
     * current generation. A superseded lease gives null.
     */
    private fun helpOwner(generation: HelpReplyAdoptionGenerationLease): Active? {
        val lease = generation as? HelpGeneration ?: return null
        val current = activeForCapture()
        return current?.takeIf { it === lease.owner && it.helpGeneration === lease }
    }

    private fun openingOwner(generation: OpeningAdoptionGenerationLease): Active? {
        val owner = generation.authority as? Active ?: return null
        val current = activeForCapture()
        return current?.takeIf { it === owner && it.openingGeneration === generation }
    }

    private fun settleHelpInsert(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement {
        val lease = insert as? HelpInsert ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        val owner = lease.owner
        // Rejected and StaleContext both map to Failed, but the reason strings below keep them
        // apart. Only an applied insert records a windowed input read scope.
        val lifecycleResolution = when (resolution) {
            HelpReplyAdoptionInsertResolution.Applied -> AdoptionLifecycleInsertResolution.Applied
            HelpReplyAdoptionInsertResolution.Rejected -> AdoptionLifecycleInsertResolution.Failed
            HelpReplyAdoptionInsertResolution.StaleContext -> AdoptionLifecycleInsertResolution.Failed
            HelpReplyAdoptionInsertResolution.Unknown -> AdoptionLifecycleInsertResolution.Unknown
        }
        val result = runCatching {
            owner.tracker.settleLifecycleInsertion(
                lease.token,
                lifecycleResolution,
                if (lifecycleResolution == AdoptionLifecycleInsertResolution.Applied) {
                    AdoptionInputReadScope.Windowed
                } else {
                    AdoptionInputReadScope.None
                },
                when (resolution) {
                    HelpReplyAdoptionInsertResolution.Applied -> null
                    HelpReplyAdoptionInsertResolution.Rejected -> "host_rejected"
                    HelpReplyAdoptionInsertResolution.StaleContext -> "stale_context"
                    HelpReplyAdoptionInsertResolution.Unknown -> "unknown"
                },
            )
        }.getOrNull() ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        val persisted = if (resolution == HelpReplyAdoptionInsertResolution.Applied) {
            persistInsertedContent(owner, result, lease.text)
        } else {
            persistOrAbandon(owner, listOf(result))
        }
        // Legal activity and the inserted text are recorded only after the write succeeded, so a
        // failed write leaves the owner unchanged.
        if (!persisted) return HelpReplyAdoptionSettlement.MetadataUnavailable
        markHelpLegalActivity(owner)
        if (resolution == HelpReplyAdoptionInsertResolution.Applied) {
            owner.setInsertedText(lease.text)
        }
        return HelpReplyAdoptionSettlement.Recorded
    }

    private fun appendHelpPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        event: Active.(AdoptionLifecyclePresentationToken) -> AdoptionBatchItem,
    ): HelpReplyAdoptionSettlement =
        appendHelpPresentationItems(presentation) { token -> listOf(event(token)) }

    private fun appendHelpPresentationItems(
        presentation: HelpReplyAdoptionPresentationLease,
        events: Active.(AdoptionLifecyclePresentationToken) -> List<AdoptionBatchItem>?,
    ): HelpReplyAdoptionSettlement {
        val lease = presentation as? HelpPresentation
            ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        // If the event builder throws or returns null, nothing is written.
        val items = runCatching { lease.owner.events(lease.token) }.getOrNull()
            ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        return if (persistOrAbandon(lease.owner, items)) HelpReplyAdoptionSettlement.Recorded
        else HelpReplyAdoptionSettlement.MetadataUnavailable
    }

    /**
     * Regenerated, Reset, Dismissed and ContextLost close the lifecycle with a named event. The
     * other reasons discard the presentation instead, and Failed and StreamClosed share the reason
     * "unknown".
     */
    private fun helpCloseItem(
        current: Active,
        token: AdoptionLifecyclePresentationToken,
        reason: HelpReplyAdoptionLifecycleReason,
    ): AdoptionBatchItem =
        when (reason) {
            HelpReplyAdoptionLifecycleReason.Regenerated ->
                current.tracker.closeResultLifecycle(
                    token,
                    AdoptionEventName.ResultRegenerated,
                    "regenerated",
                )
            HelpReplyAdoptionLifecycleReason.Reset ->
                current.tracker.closeResultLifecycle(
                    token,
                    AdoptionEventName.ResultReset,
                    "reset",
                )
            HelpReplyAdoptionLifecycleReason.Dismissed ->
                current.tracker.closeResultLifecycle(
                    token,
                    AdoptionEventName.ResultDismissed,
                    "user_closed",
                )
            HelpReplyAdoptionLifecycleReason.ContextLost ->
                current.tracker.closeResultLifecycle(
                    token,
                    AdoptionEventName.ResultContextLost,
                    "host_fence_changed",
                )
            HelpReplyAdoptionLifecycleReason.Failed ->
                current.tracker.discardLifecyclePresentation(token, "unknown")
            HelpReplyAdoptionLifecycleReason.EmptyResult ->
                current.tracker.discardLifecyclePresentation(token, "empty_result")
            HelpReplyAdoptionLifecycleReason.CandidateMismatch ->
                current.tracker.discardLifecyclePresentation(token, "candidate_mismatch")
            HelpReplyAdoptionLifecycleReason.PreviewActed ->
                current.tracker.discardLifecyclePresentation(token, "preview_acted")
            HelpReplyAdoptionLifecycleReason.StreamClosed ->
                current.tracker.discardLifecyclePresentation(token, "unknown")
        }

    /**
     * Only these three reasons have their own strings, and they match the discard reasons used in
     * helpCloseItem. Every other reason maps to "unknown".
     */
    private fun helpReason(reason: HelpReplyAdoptionLifecycleReason): String =
        when (reason) {
            HelpReplyAdoptionLifecycleReason.EmptyResult -> "empty_result"
            HelpReplyAdoptionLifecycleReason.CandidateMismatch -> "candidate_mismatch"
            HelpReplyAdoptionLifecycleReason.PreviewActed -> "preview_acted"
            else -> "unknown"
        }

    private fun <T> helpMetadataUnavailable(): HelpReplyAdoptionPrepareResult<T> =
        HelpReplyAdoptionPrepareResult.MetadataUnavailable(
            HelpReplyAdoptionStorageFailure.Unavailable,
        )
}
