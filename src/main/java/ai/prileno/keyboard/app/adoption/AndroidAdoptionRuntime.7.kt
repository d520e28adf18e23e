package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionOperationRollbackResolution
import ai.prileno.keyboard.app.surface.AdoptionSplitCloseReason
import ai.prileno.keyboard.app.surface.AdoptionSplitSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionLiveContentResume
import ai.prileno.keyboard.core.AdoptionOperationRollbackToken
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicReference

class AndroidAdoptionRuntime(
    private val hasAuthenticatedSubject: () -> Boolean,
    private val directSendSupported: () -> Boolean,
    private val originClient: () -> AdoptionOriginClient,
    private val fingerprint: (domain: String, value: String) -> String,
    private val nowMs: () -> Long,
    private val assertCaptureLane: () -> Unit,
    private val persistLiveContent: (List<AdoptionBatchItem>, AdoptionLiveContentMutation) -> Unit,
    private val loadLiveContent: (String) -> AdoptionLiveContentCheckpoint?,
    observedActionProducerCapable: Boolean,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {

    private val observedActionProducerCapable = observedActionProducerCapable

    private var active: Active? = null
    /**
     * Keys are compared by reference, so two equal tokens or handles remain separate entries.
     */
    private val splitOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val revokedSplitTerminalOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val operationRollbackOwners =
        IdentityHashMap<AdoptionOperationRollbackToken, OperationRollbackOwner>()
    private val appliedRollbackRestorations = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val liveContents = IdentityHashMap<RuntimeLiveContentHandle, LiveContentState>()
    private val currentLiveContent = AtomicReference<LiveContentSnapshot?>(null)

    private companion object {
        const val ADOPTION_LIVE_CONTENT_DOCUMENT_DOMAIN = "live-content-document"
        // 1_800_000 ms is 30 minutes of idle time, and 7_200_000 ms below is 2 hours for a whole
        // interaction.
        const val ADOPTION_LIVE_CONTENT_IDLE_WINDOW_MS = 1_800_000L
        const val ADOPTION_LIVE_INTERACTION_WINDOW_MS = 7_200_000L
    }

    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle

    override fun settleOperationRollback(
        token: AdoptionOperationRollbackToken,
        resolution: AdoptionOperationRollbackResolution,
    ): AdoptionSplitSettlement {
        // The token is removed before anything else, so a second settlement of the same token
        // returns MetadataUnavailable.
        val ownership = operationRollbackOwners.remove(token)
            ?: return AdoptionSplitSettlement.MetadataUnavailable
        val split = ownership.split
        val content = ownership.content
        val current = content.owner
        val item = runCatching {
            when (resolution) {
                AdoptionOperationRollbackResolution.Applied ->
                    current.tracker.operationRollbackApplied(
                        token,
                        AdoptionInputReadScope.Windowed,
                    )
                is AdoptionOperationRollbackResolution.Failed ->
                    current.tracker.operationRollbackFailed(token, resolution.reasonCode)
                is AdoptionOperationRollbackResolution.Unknown ->
                    current.tracker.operationRollbackUnknown(token, resolution.reasonCode)
            }
        }.getOrNull()
        // A tracker failure and a persist failure are handled the same way: the split's effects
        // are revoked and no settlement is recorded.
        if (item == null) {
            revokeSplitEffects(split)
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        if (!persistOrAbandon(current, listOf(item))) {
            revokeSplitEffects(split)
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        // A restoration is remembered only for an applied rollback whose split is still owned by
        // this content, live or revoked-terminal; any other result clears a stale restoration.
        if (
            resolution == AdoptionOperationRollbackResolution.Applied &&
            (splitOwners[split] === content || revokedSplitTerminalOwners[split] === content)
        ) {
            appliedRollbackRestorations[split] = content
        } else {
            appliedRollbackRestorations.remove(split)
        }
        touchLiveContent(content)
        return AdoptionSplitSettlement.Recorded
    }

    override fun finishSplit(
        split: AdoptionSplitSendToken,
        reason: AdoptionSplitCloseReason,
    ) {
        // A split is looked up among live owners first, then among revoked terminal owners; a
        // token found in neither is ignored, so finishing the same split twice does nothing the
        // second time.
        val content = splitOwners.remove(split) ?: revokedSplitTerminalOwners.remove(split) ?: return
        // An applied rollback counts only if it was recorded for this same content state, compared
        // by identity.
        val appliedRollback = appliedRollbackRestorations.remove(split) === content
        // Content is restored only when the split closes as Failed after a rollback was applied;
        // every other close ends the content.
        val restore = reason == AdoptionSplitCloseReason.Failed && appliedRollback
        val item = runCatching {
            content.owner.tracker.finishSplitSend(
                split,
                reason.wireValue,
                restore,
            )
        }.getOrNull() ?: return
        if (restore) {
            touchLiveContent(content)
        }
        // When restoring, the checkpoint is left in place; otherwise it is deleted with the
        // SplitFinished reason.
        val persisted = runCatching {
            persistLiveContent(
                listOf(item),
                if (restore) {
                    AdoptionLiveContentMutation.None
                } else {
                    deleteMutation(content, AdoptionLiveContentDeleteReason.SplitFinished)
                },
            )
        }.isSuccess
        // The content survives only if it is being restored and the finish item was persisted; any
        // other outcome retires it.
        if (!restore || !persisted) {
            retireLiveContent(content)
        }
    }

    override fun cancelSplit(segments: List<String>) {
        // Without capture permission a cancel is dropped, and a failed persist here is not
        // reported to the caller.
        activeForCapture()?.let { current ->
            runCatching { current.tracker.splitSendCancelled(segments, "cancelled") }.getOrNull()?.let {
                persistOrAbandon(current, listOf(it))
            }
        }
    }

    internal fun hasActiveAttribution(): Boolean {
        assertCaptureLane()
        return active != null
    }

    private fun canCapture(): Boolean {
        assertCaptureLane()
        return hasAuthenticatedSubject()
    }

    /**
     * If the capability check throws, direct send is treated as unsupported.
     */
    private fun canDispatchDirectSend(): Boolean = runCatching(directSendSupported).getOrDefault(false)

    /**
     * Returns null whenever no authenticated subject is present, even if an attribution is active.
     */
    private fun activeForCapture(): Active? = if (canCapture()) active else null

    // Resumes only a checkpoint fenced to this document that is still inside
    // both the idle window and the overall interaction window.
    internal fun restoreLiveContent(documentIdentity: String): Boolean {
        assertCaptureLane()
        // Restoring never replaces live content that is already current.
        if (!canCapture() || currentLiveContent.get() != null) {
            return false
        }
        val documentFingerprint = fingerprint(ADOPTION_LIVE_CONTENT_DOCUMENT_DOMAIN, documentIdentity)
        val checkpoint = runCatching { loadLiveContent(documentFingerprint) }.getOrNull() ?: return false
        // The loaded checkpoint must carry the same fence fingerprint that was used to look it up.
        if (checkpoint.documentFenceFingerprint != documentFingerprint) return false
        val now = nowMs()
        // Both windows are rechecked from the stored timestamps, in addition to the stored expiry.
        if (
            now >= checkpoint.expiresAtMs ||
            elapsedAtOrBeyond(now, checkpoint.lastActivityAtMs, ADOPTION_LIVE_CONTENT_IDLE_WINDOW_MS) ||
            elapsedAtOrBeyond(now, checkpoint.interactionStartedAtMs, ADOPTION_LIVE_INTERACTION_WINDOW_MS)
        ) {
            return false
        }
        val tracker = runCatching {
            AdoptionSessionTracker.resumeLiveContent(
                AdoptionLiveContentResume(
                    taskType = checkpoint.taskType,
                    requestId = checkpoint.requestId,
                    recordId = checkpoint.recordId,
                    interactionId = checkpoint.interactionId,
                    contentInstanceId = checkpoint.reference.contentInstanceId,
                    contentPhase = checkpoint.contentPhase,
                    generatedTextFingerprint = checkpoint.generatedTextFingerprint,
                    generatedLength = checkpoint.generatedLength,
                ),
                originClient(),
                AdoptionEventContext(hostCapabilities = hostCapabilities()),
                observedActionProducerCapable = observedActionProducerCapable,
            )
        }.getOrNull() ?: return false
        val restored = Active(
            tracker,
            checkpoint.taskType,
            checkpoint.requestId,
            checkpoint.recordId,
            "${checkpoint.recordId}:${checkpoint.interactionId}",
            checkpoint.interactionStartedAtMs,
            checkpoint.interactionStartedAtMs,
            checkpoint.lastActivityAtMs,
        )
        active = restored
        // The checkpoint holds no generated text, so restored content starts with null text and
        // lifecycle revision 1.
        installLiveContent(
            LiveContentState(
                handle = RuntimeLiveContentHandle(),
                owner = restored,
                reference = checkpoint.reference,
                generatedText = null,
                revisionId = checkpoint.reference.contentInstanceId,
                productLifecycleRevision = 1,
                contentPhase = checkpoint.contentPhase,
                generatedTextFingerprint = checkpoint.generatedTextFingerprint,
                generatedLength = checkpoint.generatedLength,
                documentFenceFingerprint = checkpoint.documentFenceFingerprint,
                interactionStartedAtMs = checkpoint.interactionStartedAtMs,
                lastActivityAtMs = checkpoint.lastActivityAtMs,
            ),
        )
        return true
    }

    private fun persistInsertedContent(
        current: Active,
        item: AdoptionBatchItem,
        generatedText: String,
    ): Boolean {
        assertCaptureLane()
        // If the tracker is missing any of these values, nothing is persisted and the insert is
        // reported as failed.
        val contentInstanceId = current.tracker.activeContentInstanceId() ?: return false
        val generatedTextFingerprint = current.tracker.activeContentFingerprint() ?: return false
        val generatedLength = current.tracker.activeContentGeneratedLength() ?: return false
        val contentPhase = current.tracker.activeContentPhase() ?: return false
        val revisionId = current.tracker.activeContentRevisionId() ?: return false
        val productLifecycleRevision = current.tracker.activeProductLifecycleRevision() ?: return false
        val previous = currentLiveContent.get()
        val previousState = previous?.handle?.let(liveContents::get)
        val sameAttempt =
            previousState?.takeIf { it.owner === current && it.reference.contentInstanceId == contentInstanceId }
        // The handle is reused when the same attribution reinserts the same content instance, so
        // it stays stable across revisions.
        val handle = sameAttempt?.handle ?: RuntimeLiveContentHandle()
        // Clamping keeps a clock that reads earlier than the interaction start from producing a
        // negative elapsed time.
        val now = nowMs().coerceAtLeast(current.interactionStartedAtMs)
        if (elapsedAtOrBeyond(now, current.interactionStartedAtMs, ADOPTION_LIVE_INTERACTION_WINDOW_MS)) {
            // The interaction window is over: record the insert together with the expiry.
            val expired = runCatching {
                current.tracker.expireActiveContent(
                    contentInstanceId,
                    (ADOPTION_LIVE_INTERACTION_WINDOW_MS / 1000).toInt(),
                )
            }.getOrNull()
            // No live content is installed here; a null expiry item is dropped, and only the
            // persist outcome is returned.
            return runCatching {
                persistLiveContent(
                    listOfNotNull(item, expired),
                    AdoptionLiveContentMutation.None,
                )
            }.isSuccess
        }
        val documentFenceFingerprint = openingDocumentFenceFingerprint(current)
        val state = LiveContentState(
            handle = handle,
            owner = current,
            reference = AdoptionLiveContentReference(contentInstanceId),
            generatedText = generatedText,
            revisionId = revisionId,
            productLifecycleRevision = productLifecycleRevision,
            contentPhase = contentPhase,
            generatedTextFingerprint = generatedTextFingerprint,
            generatedLength = generatedLength,
            documentFenceFingerprint = documentFenceFingerprint,
            interactionStartedAtMs = current.interactionStartedAtMs,
            lastActivityAtMs = now,
        )
        // Without a document fence no checkpoint is written, but the state is still installed in
        // memory.
        val mutation = documentFenceFingerprint
            ?.let { AdoptionLiveContentMutation.UpsertInserted(state.checkpoint(it)) }
            ?: AdoptionLiveContentMutation.None
        // A failed persist also drops the active attribution, but only if it has not been replaced
        // in the meantime.
        if (!runCatching { persistLiveContent(listOf(item), mutation) }.isSuccess) {
            if (active === current) {
                active = null
            }
            return false
        }
        installLiveContent(state)
        return true
    }

    private fun openingDocumentFenceFingerprint(current: Active): String? {
        // Only an opening authority carrying a document proof yields a
        // continuation key; the final lease is preferred over the presentation lease.
        val authority = current.openingFinal?.authority as? OpeningFinalAuthority
            ?: (current.openingPresentation?.authority as? OpeningFinalAuthority)
            ?: return null
        return runCatching {
            fingerprint(ADOPTION_LIVE_CONTENT_DOCUMENT_DOMAIN, authority.proof.documentIdentity)
        }.getOrNull()
    }

    private fun LiveContentState.checkpoint(
        exactDocumentFenceFingerprint: String,
    ): AdoptionLiveContentCheckpoint {
        // saturatedAdd prevents overflow. With lastActivity 1_000_000 and interaction start 0, the
        // idle deadline is 2_800_000 and the interaction deadline is 7_200_000, so expiresAtMs is
        // 2_800_000.
        val idleDeadline = saturatedAdd(lastActivityAtMs, ADOPTION_LIVE_CONTENT_IDLE_WINDOW_MS)
        val interactionDeadline = saturatedAdd(
            interactionStartedAtMs,
            ADOPTION_LIVE_INTERACTION_WINDOW_MS,
        )
        return AdoptionLiveContentCheckpoint(
            reference = reference,
            taskType = owner.taskType,
            requestId = owner.requestId,
            recordId = owner.recordId,
            interactionId = owner.tracker.interactionId,
            contentPhase = contentPhase,
            generatedTextFingerprint = generatedTextFingerprint,
            generatedLength = generatedLength,
            interactionStartedAtMs = interactionStartedAtMs,
            lastActivityAtMs = lastActivityAtMs,
            expiresAtMs = minOf(idleDeadline, interactionDeadline),
            documentFenceFingerprint = exactDocumentFenceFingerprint,
        )
    }

    /**
     * Content that has no document fence was never checkpointed, so there is nothing to delete.
     */
    private fun deleteMutation(
        state: LiveContentState,
        reason: AdoptionLiveContentDeleteReason,
    ): AdoptionLiveContentMutation =
        state.documentFenceFingerprint?.let { fingerprint ->
            AdoptionLiveContentMutation.DeleteExpected(state.reference, fingerprint, reason)
        } ?: AdoptionLiveContentMutation.None

}
