/*
 * Connects the keyboard's help-reply and screenshot-opening flows to AdoptionSessionTracker. Each
 * step (generation, presentation, insert, split send, rollback and direct observation) becomes
 * tracker batch items, and those items must be appended before the caller gets a lease or a
 * Recorded result. Sessions live in `active`. After an applied insert, the inserted text becomes a
 * LiveContentState, published as an immutable snapshot through `currentLiveContent`. Later
 * phase-promotion, direct-action and split calls resolve against that content until it expires or
 * is retired. Opening presentations and live content can also be checkpointed through injected
 * persist and load callbacks, then rebuilt after recreation when fingerprints and time windows
 * still match. Most entry points assert the capture lane first, which by default means the main
 * looper.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.app.surface.AdoptionDirectHostObservation
import ai.prileno.keyboard.app.surface.AdoptionDirectSettlement
import ai.prileno.keyboard.app.surface.AdoptionLiveContentEligibility
import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import ai.prileno.keyboard.app.surface.AdoptionOperationRollbackResolution
import ai.prileno.keyboard.app.surface.AdoptionPreparedSplit
import ai.prileno.keyboard.app.surface.AdoptionSplitCloseReason
import ai.prileno.keyboard.app.surface.AdoptionSplitInsertionResolution
import ai.prileno.keyboard.app.surface.AdoptionSplitPrepareResult
import ai.prileno.keyboard.app.surface.AdoptionSplitSettlement
import ai.prileno.keyboard.app.surface.AdoptionSplitTerminalBatch
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionCandidate
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionContentPhase
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationCause
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationProof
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
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionStorageFailure
import ai.prileno.keyboard.app.surface.OpeningAdoptionCandidate
import ai.prileno.keyboard.app.surface.OpeningAdoptionFinalLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationCause
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionHostFenceProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionImpressionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertTerminal
import ai.prileno.keyboard.app.surface.OpeningAdoptionLifecycleBinding
import ai.prileno.keyboard.app.surface.OpeningAdoptionLifecycleCloseReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionLineage
import ai.prileno.keyboard.app.surface.OpeningAdoptionMetadataUnavailableReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.OpeningAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionResumeProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionSnapshotBinding
import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionCandidate
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionContentPhase
import ai.prileno.keyboard.core.AdoptionDispatchResult
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionEventName
import ai.prileno.keyboard.core.AdoptionHostCapabilities
import ai.prileno.keyboard.core.AdoptionImeSurface
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionInsertTrigger
import ai.prileno.keyboard.core.AdoptionLifecycleInsertResolution
import ai.prileno.keyboard.core.AdoptionLifecycleInsertToken
import ai.prileno.keyboard.core.AdoptionLifecyclePresentationToken
import ai.prileno.keyboard.core.AdoptionLiveContentResume
import ai.prileno.keyboard.core.AdoptionObservationAuthority
import ai.prileno.keyboard.core.AdoptionObservationReason
import ai.prileno.keyboard.core.AdoptionObservedAction
import ai.prileno.keyboard.core.AdoptionObservedPhasePromotion
import ai.prileno.keyboard.core.AdoptionOpeningPresentationResume
import ai.prileno.keyboard.core.AdoptionOperationRollbackToken
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionPresentationKind
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import ai.prileno.keyboard.core.AdoptionTaskType
import ai.prileno.keyboard.core.AdoptionV2TextNormalization
import ai.prileno.keyboard.core.AdoptionVerification
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

// Starts and tracks attribution sessions for help-reply and opening generations. Both reporters
// share the single active slot; every lease points back to the session that issued it, and an
// identity comparison rejects any lease that is no longer current. Every tracker result is
// persisted before success is reported, and live content is touched only after a successful
// persist.
internal class AndroidAdoptionRuntime(
    private val hasAuthenticatedSubject: () -> Boolean,
    private val directSendSupported: () -> Boolean,
    private val originClient: () -> AdoptionOriginClient,
    private val appendDurably: (List<AdoptionBatchItem>) -> Unit,
    private val fingerprint: (scope: String, input: String) -> String,
    private val scheduleAfter: (delayMs: Long, action: () -> Unit) -> Unit,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val recordContextGap: (AdoptionTaskType, AdoptionUnscopedGapStage, AdoptionUnscopedGapReason) -> Unit =
        { task, stage, reason -> Log.d("AndroidAdoptionRuntime", "adoption unscoped gap task=${task.name} stage=${stage.name} reason=${reason.name}") },
    private val persistOpeningResume: (List<AdoptionBatchItem>, AdoptionOpeningResumeMutation) -> Unit =
        { events, _ ->
            appendDurably(events)
        },
    private val loadOpeningResume: (AdoptionOpeningResumeReference) -> AdoptionOpeningResumeCheckpoint? = NullOpeningResumeReference,
    private val openingResumeAuthSessionFingerprint: () -> String? = {
        fingerprint("opening-resume-auth-session", "runtime")
    },
    private val openingResumeId: () -> String = { UUID.randomUUID().toString() },
    private val assertCaptureLane: () -> Unit = { check(Looper.myLooper() == Looper.getMainLooper()) },
    private val persistLiveContent: (List<AdoptionBatchItem>, AdoptionLiveContentMutation) -> Unit = { events, _ ->
        appendDurably(events)
    },
    private val loadLiveContent: (String) -> AdoptionLiveContentCheckpoint? = NullStringObserver,
    private val onLiveContentAvailable: (AdoptionLiveContentIdentity, String, AdoptionObservationArmReason) -> Unit = { _, _, _ -> },
    private val onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit = {},
    private val observedActionProducerCapable: Boolean = false
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    // All windows are in milliseconds and drive either interaction reuse (inclusive bound) or
    // live-content expiry (at-or-beyond bound).
    private companion object {
        /**
         * 30 × 60 × 1000 = 1,800,000 ms, the largest gap allowed between the last legal activity
         * and a regenerate that wants to keep the same interaction.
         */
        const val INTERACTION_REUSE_IDLE_MS = 30L * 60L * 1000L
        /**
         * 120 × 60 × 1000 = 7,200,000 ms, the cap on interaction age for reuse, measured from
         * interactionStartedAtMs rather than from the latest generation.
         */
        const val INTERACTION_HARD_MAX_MS = 120L * 60L * 1000L
        /**
         * Declared as an Int and passed as the verification window in verifySplitSegment.
         */
        const val VERIFICATION_WINDOW_MS = 2_000
        /**
         * Scope used when a regenerate candidate fingerprints the previous source token. It holds
         * the same string as OPENING_REGENERATE_FINGERPRINT_SCOPE, so the captured fingerprint and
         * the one recomputed in adoptRegenerateInteractionIfProven can be compared directly.
         */
        const val REGENERATE_SOURCE_FINGERPRINT_SCOPE = "opening-regenerate-source"
        const val LIVE_CONTENT_DOCUMENT_FINGERPRINT_SCOPE = "live-content-document"
        /**
         * 1,800,000 ms idle limit, checked a second time when finalReceived tries to adopt the
         * regenerate candidate.
         */
        const val REGENERATE_IDLE_TIMEOUT_MS = 30L * 60L * 1_000L
        /**
         * 7,200,000 ms lifetime limit for that same second check, counted from the old
         * interaction's start.
         */
        const val ABSOLUTE_LIFETIME_TIMEOUT_MS = 2L * 60L * 60L * 1_000L
        const val OPENING_REGENERATE_FINGERPRINT_SCOPE = "opening-regenerate-source"
        /**
         * Domain for document-identity fingerprints. Both the checkpoint writer
         * (openingDocumentFenceFingerprint) and restoreLiveContent use it, so a stored fence
         * matches the lookup key for the same document.
         */
        const val ADOPTION_LIVE_CONTENT_DOCUMENT_DOMAIN = "live-content-document"
        /**
         * 30-minute idle window for live content, used when building checkpoint deadlines, on
         * restore and in expireLiveContent.
         */
        const val ADOPTION_LIVE_CONTENT_IDLE_WINDOW_MS = 1_800_000L
        /**
         * Two-hour interaction window for live content. It also caps inserts: past it,
         * persistInsertedContent records an expiry instead of installing content.
         */
        const val ADOPTION_LIVE_INTERACTION_WINDOW_MS = 7_200_000L
        /**
         * isExpired uses this for live-content snapshots. Its value equals
         * ADOPTION_LIVE_CONTENT_IDLE_WINDOW_MS, so eligibility and expireLiveContent agree on
         * idleness.
         */
        const val HELP_PRESENTATION_IDLE_TIMEOUT_MS = 30L * 60_000L
        /**
         * Maximum age used by isExpired. Equal to ADOPTION_LIVE_INTERACTION_WINDOW_MS, so an
         * eligibility Expired result leads expireLiveContent to pick the interaction branch or the
         * idle branch instead of returning.
         */
        const val HELP_PRESENTATION_MAX_AGE_MS = 2L * 60L * 60_000L
    }

    // Lease returned by generationReady. owner is the issuing session. proof is compared by
    // equality, not identity, when a regenerate asks to inherit the interaction.
    internal class HelpGeneration(
        val owner: Active,
        val proof: HelpReplyAdoptionGenerationProof?
    ) : HelpReplyAdoptionGenerationLease

    /**
     * Has no body, so equality is reference identity: each instance is a distinct handle, and only
     * this runtime can create one.
     */
    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle

    // The one session that leases are checked against. startAttribution, restorePresentation and
    // restoreLiveContent set it. It is cleared on reset or context loss, when a persist fails for
    // the current session, when startAttribution fails, and by abandonAttribution.
    private var active: Active? = null
    // Maps each prepared split send to the live content it runs against. IdentityHashMap means
    // only the exact token object returned by beginSplit is found. Entries leave through
    // finishSplit or move to revokedSplitTerminalOwners through revokeSplitEffects.
    private val splitOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    /** Owners of splits whose effects were revoked. */
    private val revokedSplitTerminalOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    // Rollback tokens mapped to their split and content. prepareOperationRollback adds an entry
    // after a successful persist, and settleOperationRollback removes it so each token settles at
    // most once.
    private val operationRollbackOwners = IdentityHashMap<AdoptionOperationRollbackToken, OperationRollbackOwner>()
    // Splits whose rollback was applied while the same content still owned the split, live or
    // revoked. finishSplit reads this to decide whether a failed split restores the content
    // instead of retiring it.
    private val appliedRollbackRestorations = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    // Handle-to-state table. installLiveContent removes the previously current entry whenever a
    // different handle is installed, so lookups by a stale handle fail.
    private val liveContents = IdentityHashMap<RuntimeLiveContentHandle, LiveContentState>()
    // Immutable snapshot of the current live content. liveContentEligibility reads it without
    // asserting the lane, and retireLiveContent clears it with compare-and-set so it only clears
    // its own handle.
    private val currentLiveContent = AtomicReference<LiveContentSnapshot?>(null)

    // Lease for a help preview or final presentation. Its token is compared by identity with the
    // token the tracker prepared.
    internal class HelpPresentation(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
    ) : HelpReplyAdoptionPresentationLease

    // Starts a screenshot-opening attribution. The returned lease's authority is the new session,
    // and openingOwner later casts it back.
    override fun bindGenerationStarted(
        lineage: OpeningAdoptionLineage,
        cause: OpeningAdoptionGenerationCause,
        previousLineage: OpeningAdoptionLineage?
    ): OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease> {
        // Without an authenticated subject nothing starts, and the existing active session is left
        // as it was.
        if (!hasAuthenticatedSubject()) {
            return OpeningAdoptionPrepareResult.MetadataUnavailable(
                OpeningAdoptionMetadataUnavailableReason.AuthenticationMissing
            )
        }
        // One timestamp serves as interaction start, generation start and reference time for the
        // reuse windows, so all three agree exactly.
        val started = nowMs()
        // Only a Regenerate captures a reuse candidate from the current session. The candidate is
        // not applied here; finalReceived checks it again against the new proof.
        val reuse = if (cause == OpeningAdoptionGenerationCause.Regenerate) {
            active?.captureRegenerateReuseCandidate(previousLineage, started)
        } else {
            null
        }
        // startAttribution replaces active. On blank ids or a tracker failure it clears active,
        // and the caller gets a storage failure.
        val session = startAttribution(
            AdoptionTaskType.ScreenshotOpening,
            lineage.requestId,
            lineage.generationId,
            AdoptionEventContext(hostCapabilities = hostCapabilities()),
            AdoptionImeSurface.Opening,
            interactionStartedAtMs = started,
            generationStartedAtMs = started,
            regenerateReuseCandidate = reuse
        ) ?: return openingStorageUnavailable()
        // Storing the lease on the session lets later calls confirm by identity that this is still
        // the current generation.
        val lease = OpeningAdoptionGenerationLease(lineage, session)
        session.openingGeneration = lease
        return OpeningAdoptionPrepareResult.Prepared(lease)
    }

    // Starts a help-reply attribution and may continue the previous interaction when a regenerate
    // carries matching proof.
    override fun generationReady(
        requestId: String,
        recordId: String,
        replyCountMode: String,
        cause: HelpReplyAdoptionGenerationCause,
        previousGeneration: HelpReplyAdoptionGenerationLease?,
        proof: HelpReplyAdoptionGenerationProof?
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> {
        if (!hasAuthenticatedSubject()) {
            return helpMetadataUnavailable()
        }
        val started = nowMs()
        // A lease from another implementation, or a null one, gives no owner, so the interaction
        // starts fresh.
        val previous = previousGeneration as? HelpGeneration
        val owner = previous?.owner
        // Reuse needs all of these: a regenerate with proof; the previous lease still being the
        // current generation of the still-active session; an equal proof; at most 30 min since the
        // last legal activity; at most 2 h since the interaction started. Example: last activity
        // at 0 and now 1,500,000 passes; now 1,860,000 fails.
        val inheritedInteraction = cause == HelpReplyAdoptionGenerationCause.Regenerate &&
            proof != null &&
            previous != null &&
            owner != null &&
            active === owner &&
            owner.helpGeneration === previous &&
            previous.proof == proof &&
            withinReuseWindow(started, owner.lastLegalActivityAtMs, INTERACTION_REUSE_IDLE_MS) &&
            withinReuseWindow(started, owner.interactionStartedAtMs, INTERACTION_HARD_MAX_MS)
        // When reuse fails, the session still starts, just with a new interaction.
        val reusedOwner = if (inheritedInteraction) owner else null
        // Passing the old interactionId makes the new tracker continue that interaction. The old
        // start time is carried over too, so the 2-hour cap keeps counting from the original
        // start.
        val session = startAttribution(
            AdoptionTaskType.HelpReply,
            requestId,
            recordId,
            AdoptionEventContext(
                generationSource = "preset",
                replyCountMode = replyCountMode,
                hostCapabilities = hostCapabilities()
            ),
            AdoptionImeSurface.HelpReply,
            reusedOwner?.tracker?.interactionId,
            reusedOwner?.interactionStartedAtMs ?: started,
            started
        ) ?: return helpMetadataUnavailable()
        // Starting a generation counts as legal activity and resets the idle window, even for a
        // reused interaction.
        session.lastLegalActivityAtMs = started
        val generation = HelpGeneration(session, proof)
        session.helpGeneration = generation
        return HelpReplyAdoptionPrepareResult.Prepared(generation)
    }

    // Captures what a later finalReceived needs to prove that a regenerate continues this
    // session's interaction.
    private fun Active.captureRegenerateReuseCandidate(
        previousLineage: OpeningAdoptionLineage?,
        startedAtMs: Long
    ): RegenerateReuseCandidate? {
        // The regenerate must name this session's exact request and record and fall inside both
        // windows. A null previousLineage fails the first comparison, because null never equals
        // the non-null requestId.
        if (previousLineage?.requestId != requestId ||
            previousLineage.generationId != recordId ||
            !withinReuseWindow(startedAtMs, lastLegalActivityAtMs, INTERACTION_REUSE_IDLE_MS) ||
            !withinReuseWindow(startedAtMs, interactionStartedAtMs, INTERACTION_HARD_MAX_MS)
        ) {
            return null
        }
        // Only a session whose final was committed as the current presentation qualifies. The
        // final's authority must belong to this session and be the very object the presentation
        // lease holds.
        val finalLease = openingFinal ?: return null
        val bound = finalLease.authority as? OpeningFinalAuthority ?: return null
        if (bound.owner !== this || openingPresentation?.authority !== bound) return null
        // Without an available host fence there is nothing to match later, so no candidate is
        // made.
        val hostFence = bound.proof.hostFence as? OpeningAdoptionHostFenceProof.Available ?: return null
        return RegenerateReuseCandidate(
            interactionId = tracker.interactionId,
            interactionStartedAtMs = interactionStartedAtMs,
            lastLegalActivityAtMs = lastLegalActivityAtMs,
            sourceFingerprint = runCatching {
                fingerprint(REGENERATE_SOURCE_FINGERPRINT_SCOPE, bound.proof.sourceToken)
            }.getOrElse { return null },
            exactHostFence = hostFence.beforeCursor
        )
    }

    // Builds a fresh tracker and session and installs it as active. Any failure clears active, so
    // a failed start also invalidates every lease of the previous session.
    private fun startAttribution(
        task: AdoptionTaskType,
        requestId: String,
        recordId: String,
        context: AdoptionEventContext,
        initialSurface: AdoptionImeSurface,
        existingInteractionId: String? = null,
        interactionStartedAtMs: Long = nowMs(),
        generationStartedAtMs: Long = nowMs(),
        regenerateReuseCandidate: RegenerateReuseCandidate? = null
    ): Active? {
        // Blank ids are rejected before any tracker is built.
        if (requestId.isBlank() || recordId.isBlank()) {
            active = null
            return null
        }
        val tracker = runCatching {
            AdoptionSessionTracker(
                task,
                requestId,
                recordId,
                originClient(),
                context,
                initialSurface = initialSurface,
                existingInteractionId = existingInteractionId,
                observedActionProducerCapable = observedActionProducerCapable
            )
        }.getOrElse {
            active = null
            return null
        }
        // fingerprintScope joins record id and interaction id. The same generated text therefore
        // fingerprints differently in different interactions, and identically in a reused one.
        return Active(
            tracker,
            task,
            requestId,
            recordId,
            fingerprintScope = "$recordId:${tracker.interactionId}",
            interactionStartedAtMs = interactionStartedAtMs,
            generationStartedAtMs = generationStartedAtMs,
            regenerateReuseCandidate = regenerateReuseCandidate
        ).also { active = it }
    }

    // Reuses the previous interaction only when it is still fresh and the source and host fence match.
    private fun adoptRegenerateInteractionIfProven(
        current: Active,
        proof: OpeningAdoptionResumeProof,
    ) {
        // The candidate is consumed before any check, so a proof that fails once is never tried
        // again for this session.
        val candidate = current.regenerateReuseCandidate ?: return
        current.regenerateReuseCandidate = null
        // Both windows run from the old interaction's times to now. Example: old start 0, last
        // activity 6,000,000, now 7,200,001 gives elapsed 7,200,001 > 7,200,000, so no reuse.
        val now = nowMs()
        if (
            !withinReuseWindow(now, candidate.lastLegalActivityAtMs, REGENERATE_IDLE_TIMEOUT_MS) ||
            !withinReuseWindow(now, candidate.interactionStartedAtMs, ABSOLUTE_LIFETIME_TIMEOUT_MS)
        ) return
        val hostFence = proof.hostFence as? OpeningAdoptionHostFenceProof.Available ?: return
        // Computed with the same scope string as the capture, so an identical source token gives
        // an identical fingerprint; a throwing fingerprint means no reuse.
        val sourceFingerprint = runCatching {
            fingerprint(
                OPENING_REGENERATE_FINGERPRINT_SCOPE,
                proof.sourceToken,
            )
        }.getOrNull() ?: return
        if (
            sourceFingerprint != candidate.sourceFingerprint ||
            hostFence.beforeCursor != candidate.exactHostFence
        ) return
        // Builds a replacement tracker that carries the old interactionId. If that fails, the
        // session keeps its fresh tracker and nothing changes.
        val tracker = runCatching {
            AdoptionSessionTracker(
                taskType = AdoptionTaskType.ScreenshotOpening,
                requestId = current.requestId,
                recordId = current.recordId,
                originClient = originClient(),
                context = AdoptionEventContext(hostCapabilities = hostCapabilities()),
                initialSurface = AdoptionImeSurface.Opening,
                existingInteractionId = candidate.interactionId,
                observedActionProducerCapable = observedActionProducerCapable,
            )
        }.getOrElse { return }
        // Swapped before receiveFinalResult runs in finalReceived, so the final result and
        // everything after it are recorded by this tracker. Scope and timings follow it so
        // fingerprints and windows line up with the old interaction.
        current.tracker = tracker
        current.fingerprintScope = "${current.recordId}:${tracker.interactionId}"
        current.interactionStartedAtMs = candidate.interactionStartedAtMs
        current.lastLegalActivityAtMs = candidate.lastLegalActivityAtMs
    }

    // Inclusive bound: an elapsed time equal to windowMs still counts. A clock reading before
    // start, or an overflowing subtraction, counts as outside, so reuse is refused. Example: start
    // 1,000, now 1,801,000, window 1,800,000 gives elapsed 1,800,000, so true.
    private fun withinReuseWindow(currentTimeMs: Long, startMs: Long, windowMs: Long): Boolean {
        if (currentTimeMs < startMs) return false
        val elapsed = runCatching { Math.subtractExact(currentTimeMs, startMs) }
            .getOrNull() ?: return false
        return elapsed <= windowMs
    }

    // Only moves the activity time forward. A clock reading behind the stored value leaves it
    // unchanged, so the idle window never moves backward.
    private fun markOpeningLegalActivity(current: Active) {
        val now = nowMs()
        if (now >= current.lastLegalActivityAtMs) {
            current.lastLegalActivityAtMs = now
        }
    }

    // Same forward-only rule, used on the help path, by phase promotion and by help insert
    // settlement.
    private fun markHelpLegalActivity(current: Active) {
        val now = nowMs()
        if (now >= current.lastLegalActivityAtMs) {
            current.lastLegalActivityAtMs = now
        }
    }

    // Send verification and split sending are both advertised from one directSendSupported
    // reading, which counts as false if the callback throws. Return actions are always reported
    // observable, with a windowed read scope.
    private fun hostCapabilities(): AdoptionHostCapabilities {
        val canSend = canDispatchDirectSend()
        return AdoptionHostCapabilities(
            returnActionObservable = true,
            inputReadScope = AdoptionInputReadScope.Windowed,
            sendVerificationSupported = canSend,
            splitSendSupported = canSend,
        )
    }

    // Records one revision of a single-candidate help reply as a preview or final, and returns an
    // insert lease plus the presentation it belongs to.
    override fun prepareSingleRevision(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision> {
        // helpOwner accepts only the current generation of the active session, and only while
        // capture is allowed.
        val current = helpOwner(generation) ?: return helpMetadataUnavailable()
        // Empty text is refused before any tracker call.
        if (revision.text.isEmpty()) return helpMetadataUnavailable()
        val prepared = runCatching {
            when (revision.phase) {
                HelpReplyAdoptionContentPhase.Preview ->
                    current.tracker.preparePreviewRevision(
                        candidate = AdoptionCandidate(
                            candidateId = revision.candidateId,
                            candidateIndex = revision.candidateIndex,
                        ),
                        revision = revision.revision,
                        sourceText = revision.text,
                        generatedTextFingerprint = fingerprint(current.fingerprintScope, revision.text),
                        productContentInstanceId = revision.productContent?.contentId,
                        productContentRevisionId = revision.productContent?.revisionId,
                        productLifecycleRevision = revision.productLifecycleRevision,
                    )
                // A final revision needs finalReceived to have set helpFinal first. Otherwise
                // error() throws inside runCatching and the call ends as metadata unavailable.
                HelpReplyAdoptionContentPhase.Final ->
                    current.helpFinal
                        ?.let {
                            current.tracker.prepareLifecycleInsertion(
                                presentation = it.token,
                                sourceText = revision.text,
                                generatedTextFingerprint = fingerprint(current.fingerprintScope, revision.text),
                                trigger = AdoptionInsertTrigger.AutomaticGeneration,
                                productContentInstanceId = revision.productContent?.contentId,
                                productContentRevisionId = revision.productContent?.revisionId,
                                productLifecycleRevision = revision.productLifecycleRevision,
                            )
                        }
                        ?: error("final result was not received")
            }
        }.getOrNull() ?: return helpMetadataUnavailable()
        // Events are appended before any lease is built. A failed append also clears active when
        // this session is current.
        if (!persistOrAbandon(current, prepared.items)) return helpMetadataUnavailable()
        markHelpLegalActivity(current)
        // A preview keeps the same HelpPresentation lease while the tracker returns the same
        // presentation token, so callers holding it stay valid. A new token replaces helpPreview.
        val presentation = when (revision.phase) {
            HelpReplyAdoptionContentPhase.Preview -> {
                val existing = current.helpPreview
                if (existing?.token === prepared.presentation) {
                    existing
                } else {
                    HelpPresentation(current, prepared.presentation).also {
                        current.helpPreview = it
                    }
                }
            }
            // A final revision must land on the token finalReceived created. Any other token
            // returns unavailable.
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

    // Single-revision and candidate inserts settle through one shared path, settleHelpInsert.
    override fun settleSingleRevision(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement = settleHelpInsert(insert, resolution)

    // Records the final help result once per generation and returns the presentation lease for it.
    override fun finalReceived(
        generation: HelpReplyAdoptionGenerationLease,
        candidates: List<HelpReplyAdoptionCandidate>,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> {
        val current = helpOwner(generation) ?: return helpMetadataUnavailable()
        // A valid roster has at least one candidate, unique non-blank ids, unique non-negative
        // indexes and non-empty texts.
        if (!isValidCandidateRoster(candidates.map { Triple(it.id, it.index, it.text) })) {
            return helpMetadataUnavailable()
        }
        // A second final for the same generation is refused.
        if (current.helpFinal != null) return helpMetadataUnavailable()
        val prepared = runCatching {
            current.tracker.receiveFinalResult(
                resultCount = candidates.size,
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
        // helpFinal is set only after a successful append. The Final branch of
        // prepareSingleRevision and closeGeneration both depend on it.
        return HelpReplyAdoptionPrepareResult.Prepared(
            HelpPresentation(current, prepared.token).also { current.helpFinal = it },
        )
    }

    // Activity is marked only when the settlement was recorded, so a failed append does not extend
    // the idle window.
    override fun presentationCommitted(presentation: HelpReplyAdoptionPresentationLease): HelpReplyAdoptionSettlement =
        appendHelpPresentation(presentation, PresentationCommittedSettlement)
            .also { settlement ->
                if (settlement == HelpReplyAdoptionSettlement.Recorded) {
                    (presentation as? HelpPresentation)?.let { markHelpLegalActivity(it.owner) }
                }
            }

    // Same activity rule as the commit above, but the events come from a builder that may yield
    // several items.
    override fun presentationImpressed(presentation: HelpReplyAdoptionPresentationLease): HelpReplyAdoptionSettlement =
        appendHelpPresentationItems(
            presentation,
            PresentationImpressedSettlement,
        ).also { settlement ->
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

    // The reason is turned into a tracker string by helpReason, where every reason other than
    // empty result, candidate mismatch and preview acted becomes "unknown".
    override fun discardPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement = appendHelpPresentation(presentation) { current, token ->
        current.tracker.discardLifecyclePresentation(token, helpReason(reason))
    }

    // Prepares the insert of a chosen help candidate and returns the lease that
    // settleCandidateInsert consumes.
    override fun prepareCandidateInsert(
        presentation: HelpReplyAdoptionPresentationLease,
        candidate: HelpReplyAdoptionCandidate,
        insertedText: String,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionInsertLease> {
        // Accepts any HelpPresentation whose session is still active; unlike helpOwner, capture
        // permission is not consulted here.
        val token = (presentation as? HelpPresentation)?.takeIf { it.owner === active } ?: return helpMetadataUnavailable()
        val prepared = runCatching {
            token.owner.tracker.prepareLifecycleInsertion(
                presentation = token.token,
                sourceText = insertedText,
                generatedTextFingerprint = fingerprint(token.owner.fingerprintScope, insertedText),
                trigger = AdoptionInsertTrigger.CandidateSelection,
                candidateId = candidate.id,
                productContentInstanceId = productContent?.contentId,
                productContentRevisionId = productContent?.revisionId,
                productLifecycleRevision = productLifecycleRevision,
            )
        }.getOrNull() ?: return helpMetadataUnavailable()
        if (!persistOrAbandon(token.owner, prepared.items)) return helpMetadataUnavailable()
        markHelpLegalActivity(token.owner)
        // The lease keeps the inserted text so that an applied settlement can install it as live
        // content.
        return HelpReplyAdoptionPrepareResult.Prepared(
            HelpInsert(token.owner, prepared.token, insertedText, productContent, productLifecycleRevision),
        )
    }

    override fun settleCandidateInsert(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement = settleHelpInsert(insert, resolution)

    // A preview-acted abort goes through its own event builder. Every other reason records the
    // same close or discard item that closeGeneration would.
    override fun abortPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement =
        if (reason == HelpReplyAdoptionLifecycleReason.PreviewActed) {
            appendHelpPresentation(presentation, AbortPresentationEvent)
        } else {
            appendHelpPresentation(presentation) { owner, token -> helpCloseItem(owner, token, reason) }
        }

    // Closes whichever presentation the generation reached. For reset and context loss it also
    // ends the session.
    override fun closeGeneration(
        generation: HelpReplyAdoptionGenerationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement {
        val owner = helpOwner(generation) ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        // The final presentation wins over the preview. With neither, nothing is recorded and the
        // call counts as recorded.
        val target = owner.helpFinal ?: owner.helpPreview
        // If the tracker refuses to build the item, that is treated like having no item, so the
        // close still reports recorded.
        val item = target?.let { runCatching { helpCloseItem(owner, it.token, reason) }.getOrNull() }
        var settled = item == null || persistOrAbandon(owner, listOf(item))
        // Reset and context loss end the session even when the append failed. Other reasons leave
        // it active for a following regenerate or insert.
        if (owner === active && reason in setOf(HelpReplyAdoptionLifecycleReason.Reset, HelpReplyAdoptionLifecycleReason.ContextLost)) {
            active = null
        }
        return if (settled) HelpReplyAdoptionSettlement.Recorded else HelpReplyAdoptionSettlement.MetadataUnavailable
    }

    // Rebuilds an opening session from a stored checkpoint after the caller lost its in-memory
    // leases, and returns a presentation lease for further inserts.
    override fun restorePresentation(
        snapshotBinding: OpeningAdoptionSnapshotBinding?,
        advisoryLineage: OpeningAdoptionLineage?,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease> {
        // The authentication check comes before any gap is recorded, so a signed-out restore is
        // reported as unavailable, not as unattributed.
        if (!hasAuthenticatedSubject()) return OpeningAdoptionPrepareResult.MetadataUnavailable(OpeningAdoptionMetadataUnavailableReason.AuthenticationMissing)
        // A binding whose version or id the reference constructor rejects is treated like a
        // missing one.
        val reference = snapshotBinding?.let { runCatching { AdoptionOpeningResumeReference(it.version, it.resumeId) }.getOrNull() }
        // Missing inputs are recorded as an unscoped gap and return NotAttributed rather than an
        // error, because no session can be rebuilt.
        if (reference == null || advisoryLineage == null || proof == null) {
            recordOpeningResumeGap(AdoptionUnscopedGapReason.LineageMissing)
            return OpeningAdoptionPrepareResult.NotAttributed
        }
        // A loader that throws counts the same as a missing checkpoint.
        val checkpoint = runCatching { loadOpeningResume(reference) }.getOrNull()
        if (checkpoint == null) {
            recordOpeningResumeGap(AdoptionUnscopedGapReason.ResumeMissing)
            return OpeningAdoptionPrepareResult.NotAttributed
        }
        // The auth session fingerprint must exist and equal the stored one, so a checkpoint from
        // another sign-in is refused. Request and record must match the advisory lineage. Every
        // stored fingerprint must equal one recomputed from the proof under this resumeId. A
        // missing stored host fence, or an unavailable current one, also fails.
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
        // The tracker is resumed at the committed presentation. A failure here is an invalid
        // state, not a gap.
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
        // The rebuilt session keeps the checkpoint's timings and its resume reference, so
        // closeLifecycle later deletes the checkpoint it came from.
        val owner = Active(
            tracker = prepared.tracker,
            taskType = AdoptionTaskType.ScreenshotOpening,
            requestId = checkpoint.requestId,
            recordId = checkpoint.recordId,
            fingerprintScope = checkpoint.recordId + ":" + checkpoint.interactionId,
            interactionStartedAtMs = checkpoint.interactionStartedAtMs,
            generationStartedAtMs = checkpoint.generationStartedAtMs,
            lastLegalActivityAtMs = checkpoint.lastActivityAtMs,
            openingResumeReference = reference,
        )
        val lineage = OpeningAdoptionLineage(checkpoint.requestId, checkpoint.recordId)
        // The authority carries the caller's proof and candidates, so a later impression can write
        // a fresh checkpoint from them.
        val presentationLease = OpeningAdoptionPresentationLease(lineage, OpeningFinalAuthority(owner, prepared.presentation, reference, proof, candidates))
        owner.openingPresentation = presentationLease
        // active is replaced only here; every earlier return leaves the existing session
        // untouched.
        active = owner
        return OpeningAdoptionPrepareResult.Prepared(presentationLease)
    }

    // Records the opening final for the current generation and allocates the resume id its
    // checkpoint will use.
    override fun finalReceived(
        generation: OpeningAdoptionGenerationLease,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease> {
        val owner = openingOwner(generation) ?: return openingInvalidState()
        // Only one final per generation, under the same roster rules as the help path.
        if (owner.openingFinal != null || !isValidCandidateRoster(candidates.map { Triple(it.id, it.index, it.text) })) return openingInvalidState()
        // This must come before receiveFinalResult, because the result is recorded by whichever
        // tracker this call leaves in place.
        adoptRegenerateInteractionIfProven(owner, proof)
        val prepared = runCatching {
            owner.tracker.receiveFinalResult(
                resultCount = candidates.size,
                presentationKind = AdoptionPresentationKind.CandidatePanel,
                candidates = candidates.map { AdoptionCandidate(it.id, it.index, it.style) },
            )
        }.getOrNull() ?: return openingInvalidState()
        // An append failure is reported as a storage failure, separately from invalid state.
        if (!persistOrAbandon(owner, prepared.items)) return openingStorageUnavailable()
        markOpeningLegalActivity(owner)
        // A new resume id is drawn for each final. All resume fingerprints for this presentation
        // are scoped by it, which ties them to this checkpoint only.
        val reference = runCatching { AdoptionOpeningResumeReference(resumeId = openingResumeId()) }.getOrNull()
            ?: return openingInvalidState()
        val finalLease = OpeningAdoptionFinalLease(generation.lineage, OpeningFinalAuthority(owner, prepared.token, reference, proof, candidates))
        owner.openingFinal = finalLease
        return OpeningAdoptionPrepareResult.Prepared(finalLease)
    }


    // Commits the opening final and makes its presentation the one later calls check against.
    override fun presentationCommitted(
        final: OpeningAdoptionFinalLease
    ): OpeningAdoptionSettlement {
        val authority = final.authority as? OpeningFinalAuthority
            ?: return OpeningAdoptionSettlement.MetadataUnavailable
        val current = authority.owner
        // Only the current final of its session can be committed.
        if (current.openingFinal !== final) return OpeningAdoptionSettlement.MetadataUnavailable
        val item = runCatching {
            current.tracker.presentationCommitted(token = authority.token)
        }.getOrNull() ?: return OpeningAdoptionSettlement.MetadataUnavailable
        if (!persistOrAbandon(current, listOf(item))) {
            return OpeningAdoptionSettlement.MetadataUnavailable
        }
        markOpeningLegalActivity(current)
        // Committing promotes the final's presentation lease to the session's current
        // presentation. Impressions, inserts and closeLifecycle then check against it by identity.
        current.openingPresentation = final.presentation
        return OpeningAdoptionSettlement.Recorded
    }

    // Records an impression and, in the same persist call, upserts the resume checkpoint that
    // restorePresentation can later load.
    override fun presentationImpressed(
        presentation: OpeningAdoptionPresentationLease
    ): OpeningAdoptionImpressionSettlement {
        val authority = presentation.authority as? OpeningFinalAuthority
            ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        val current = authority.owner
        if (current.openingPresentation !== presentation) {
            return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        }
        // Without an auth session fingerprint no checkpoint can be bound, so the impression is not
        // recorded.
        val authFingerprint = openingResumeAuthSessionFingerprint()
            ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        // One timestamp is the checkpoint's last activity, the basis of its expiry, and the
        // session's new last legal activity.
        val now = nowMs()
        val checkpoint = runCatching {
            // The checkpoint stores only fingerprints of the source token, host fence and
            // candidate texts and styles, each scoped by resumeId. Candidate scopes also carry
            // index and id: index 2 with id "a" uses field "candidate:2:a". restorePresentation
            // recomputes the same scopes to compare.
            AdoptionOpeningResumeCheckpoint(
                reference = authority.resumeReference,
                authSessionScopeFingerprint = authFingerprint,
                requestId = current.requestId,
                recordId = current.recordId,
                interactionId = current.tracker.interactionId,
                presentationId = authority.token.presentationId,
                sourceFingerprint = resumeFingerprint(
                    authority.resumeReference,
                    "source",
                    authority.proof.sourceToken,
                ),
                hostFenceFingerprint = (authority.proof.hostFence
                    as? OpeningAdoptionHostFenceProof.Available)
                    ?.beforeCursor
                    ?.let { resumeFingerprint(authority.resumeReference, "host", it) },
                candidates = authority.candidates.map { candidate ->
                    AdoptionOpeningResumeCandidate(
                        candidateId = candidate.id,
                        candidateIndex = candidate.index,
                        candidateStyleFingerprint = candidate.style?.let {
                            resumeFingerprint(authority.resumeReference, "candidate-style:${candidate.index}:${candidate.id}", it)
                        },
                        textFingerprint = resumeFingerprint(authority.resumeReference, "candidate:${candidate.index}:${candidate.id}", candidate.text),
                    )
                },
                interactionStartedAtMs = current.interactionStartedAtMs,
                generationStartedAtMs = current.generationStartedAtMs,
                lastActivityAtMs = now,
                expiresAtMs = AdoptionOpeningResumeCheckpoint.expiresAt(current.interactionStartedAtMs, now),
            )
        }.getOrNull() ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        val items = runCatching {
            current.tracker.presentationImpressed(authority.token)
        }.getOrNull() ?: return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        // Items and the upsert travel through one callback. The default callback appends the items
        // and ignores the mutation.
        if (!persistOpeningResumeOrAbandon(
                current,
                items,
                AdoptionOpeningResumeMutation.UpsertImpressed(checkpoint),
            )
        ) return OpeningAdoptionImpressionSettlement.MetadataUnavailable
        // Remembered so that closeLifecycle deletes exactly this checkpoint.
        current.openingResumeReference = authority.resumeReference
        current.lastLegalActivityAtMs = now
        // The caller passes this binding back to restorePresentation after losing its leases.
        return OpeningAdoptionImpressionSettlement.Recorded(
            OpeningAdoptionSnapshotBinding(
                authority.resumeReference.version,
                authority.resumeReference.resumeId,
            )
        )
    }

    // Prepares an opening candidate insert, either on an explicit presentation lease or on the
    // active session's presentation matched by lineage.
    override fun prepareCandidateInsert(
        presentation: OpeningAdoptionPresentationLease?,
        lineage: OpeningAdoptionLineage?,
        candidate: OpeningAdoptionCandidate,
        insertedText: String,
        replacedPrevious: Boolean,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease> {
        // Without an explicit lease, the active session's presentation is used when its lineage
        // equals the given one. With neither, the insert is not attributed.
        val presentationLease = presentation
            ?: active?.openingPresentation?.takeIf { it.lineage == lineage }
            ?: return OpeningAdoptionPrepareResult.NotAttributed
        val authority = presentationLease.authority as? OpeningFinalAuthority
            ?: return openingInvalidState()
        val current = authority.owner
        // The presentation must belong to the active session and be that session's current
        // presentation.
        if (active !== current || current.openingPresentation !== presentationLease) {
            return openingInvalidState()
        }
        val prepared = runCatching {
            current.tracker.prepareLifecycleInsertion(
                presentation = authority.token,
                sourceText = insertedText,
                generatedTextFingerprint = fingerprint(current.fingerprintScope, insertedText),
                trigger = if (replacedPrevious) AdoptionInsertTrigger.CandidateReplacement
                else AdoptionInsertTrigger.CandidateSelection,
                candidateId = candidate.id,
                productContentInstanceId = productContent?.contentId,
                productContentRevisionId = productContent?.revisionId,
                productLifecycleRevision = productLifecycleRevision,
            )
        }.getOrNull() ?: return openingInvalidState()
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
        // Only one pending insert is kept per session. A newer prepare replaces it, and settling
        // the older lease is then ignored.
        current.openingInsert = lease
        return OpeningAdoptionPrepareResult.Prepared(lease)
    }

    // Settles an opening insert. Nothing is returned, so every failure is silent.
    override fun settleCandidateInsert(
        insert: OpeningAdoptionInsertLease,
        terminal: OpeningAdoptionInsertTerminal,
    ) {
        val authority = insert.authority as? OpeningInsertAuthority ?: return
        val current = authority.owner
        // Stale or foreign leases are dropped without any record.
        if (current.openingInsert !== insert) return
        // Cleared before the tracker call, so a lease settles at most once, even when the tracker
        // or the append fails.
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
                observationScope = if (resolution == AdoptionLifecycleInsertResolution.Applied)
                    AdoptionInputReadScope.Windowed else AdoptionInputReadScope.None,
                reasonCode = when (terminal) {
                    OpeningAdoptionInsertTerminal.Applied -> null
                    OpeningAdoptionInsertTerminal.Failed -> "host_rejected"
                    OpeningAdoptionInsertTerminal.Unknown -> "unknown"
                },
            )
        }.getOrNull() ?: return
        // An applied insert also installs live content. Other outcomes just append the item.
        val recorded = if (terminal == OpeningAdoptionInsertTerminal.Applied) {
            persistInsertedContent(current, item, authority.text)
        } else {
            persistOrAbandon(current, listOf(item))
        }
        if (!recorded) return
        markOpeningLegalActivity(current)
        // insertedText is kept only for inserts whose record was persisted.
        if (terminal == OpeningAdoptionInsertTerminal.Applied) {
            current.insertedText = authority.text
        }
    }

    // Closes an opening lifecycle, given a generation lease, a presentation lease or both, deletes
    // the stored resume checkpoint, and ends the session for reasons that invalidate the host
    // context.
    override fun closeLifecycle(
        binding: OpeningAdoptionLifecycleBinding,
        reason: OpeningAdoptionLifecycleCloseReason,
    ) {
        // A generation lease counts only while it is still its session's current generation; a
        // stale one aborts the whole close.
        val generationOwner = (binding.generation?.authority as? Active)
            ?.takeIf { it.openingGeneration === binding.generation }
        if (binding.generation != null && generationOwner == null) return
        // A presentation lease must likewise be its session's current presentation.
        val presentationOwner = (binding.presentation?.authority as? OpeningFinalAuthority)
            ?.takeIf { it.owner.openingPresentation === binding.presentation }
        if (binding.presentation != null && presentationOwner == null) return
        // The generation owner wins. When both leases are given, they must name the same session.
        val current = generationOwner ?: presentationOwner?.owner ?: return
        if (binding.presentation != null && current !== presentationOwner?.owner) return
        // Without a committed presentation, the uncommitted final's token is closed instead. With
        // neither, only the checkpoint delete runs, if a checkpoint exists.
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
                    // Sent adds no lifecycle item; only the checkpoint delete is written.
                    OpeningAdoptionLifecycleCloseReason.Sent -> null
                    // ContextLost and SourceChanged both record ResultContextLost and differ only
                    // in their reason code.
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
        // With a stored checkpoint, the item and the DeleteExpected mutation for that exact
        // reference go through one persist call. Without one, the item is appended alone. No item
        // and no checkpoint counts as recorded.
        val recorded = current.openingResumeReference?.let { expected ->
            persistOpeningResumeOrAbandon(
                current,
                listOfNotNull(lifecycleItem),
                AdoptionOpeningResumeMutation.DeleteExpected(expected),
            )
        } ?: lifecycleItem?.let { persistOrAbandon(current, listOf(it)) } ?: true
        // After a failed persist the reference is kept, so a later close targets the same
        // checkpoint again.
        if (recorded) current.openingResumeReference = null
        // Reset, context loss and source change end the session whatever the persistence outcome.
        if (active === current && reason in setOf(
                OpeningAdoptionLifecycleCloseReason.Reset,
                OpeningAdoptionLifecycleCloseReason.ContextLost,
                OpeningAdoptionLifecycleCloseReason.SourceChanged,
            )
        ) {
            active = null
        }
    }

    // Moves the active tracker to the text keyboard surface; with no session it does nothing.
    override fun moveToTextKeyboard() {
        assertCaptureLane()
        active?.tracker?.moveWithinIme(AdoptionImeSurface.TextKeyboard)
    }

    // Drops every session, split, rollback and live-content record in memory without writing
    // anything.
    override fun abandonAttribution() {
        assertCaptureLane()
        // Identities are collected before the maps are cleared and de-duplicated, so each retired
        // content is announced once, after all state is gone.
        val identities = liveContents.values.map { it.snapshot().identity }.distinct()
        active = null
        splitOwners.clear()
        revokedSplitTerminalOwners.clear()
        operationRollbackOwners.clear()
        appliedRollbackRestorations.clear()
        liveContents.clear()
        currentLiveContent.set(null)
        // Listener exceptions are swallowed, so one failing callback does not stop the rest.
        identities.forEach { identity -> runCatching { onLiveContentRetired(identity) } }
    }

    // Reads only the atomic snapshot, so it asserts no lane and expires nothing. An expired
    // snapshot is returned with its handle, ready to pass to expireLiveContent.
    override fun liveContentEligibility(): AdoptionLiveContentEligibility {
        val snapshot = currentLiveContent.get() ?: return AdoptionLiveContentEligibility.NotAttributed
        val currentTime = nowMs()
        return if (isExpired(snapshot, currentTime)) {
            AdoptionLiveContentEligibility.Expired(snapshot.handle)
        } else {
            AdoptionLiveContentEligibility.Attributed(snapshot.handle, snapshot.identity)
        }
    }

    // Expires the current live content once a window has elapsed, records the expiry and retires
    // the content.
    override fun expireLiveContent(content: AdoptionLiveContentHandle) {
        assertCaptureLane()
        val handle = content as? RuntimeLiveContentHandle ?: return
        val state = liveContents[handle] ?: return
        // Only the content the current snapshot points at can be expired.
        val snapshot = currentLiveContent.get()
            ?.takeIf { candidate -> candidate.handle === handle }
            ?: return
        val currentTime = nowMs()
        // Two-hour interaction cap, then thirty-minute idle cap; the tracker takes seconds.
        val expiredAfterSeconds = when {
            // Example: interaction start 0, last activity 6,000,000, now 7,200,000. The
            // interaction cap is reached, so the expiry is reported as 7,200 s.
            elapsedAtOrBeyond(currentTime, snapshot.interactionStartedAtMs, ADOPTION_LIVE_INTERACTION_WINDOW_MS) -> 7_200L
            elapsedAtOrBeyond(currentTime, snapshot.lastActivityAtMs, ADOPTION_LIVE_CONTENT_IDLE_WINDOW_MS) -> 1_800L
            else -> return
        }
        // If the tracker refuses the expiry item, the content stays installed.
        val item = runCatching {
            state.owner.tracker.expireActiveContent(
                state.reference.contentInstanceId,
                expiredAfterSeconds.toInt(),
            )
        }.getOrNull() ?: return
        // An append failure is ignored: the content is retired either way. The session is not
        // cleared, because persistLiveContent is called directly rather than through
        // persistOrAbandon.
        runCatching {
            persistLiveContent(listOf(item), deleteMutation(state, AdoptionLiveContentDeleteReason.Expired))
        }
        retireLiveContent(state)
    }

    // Moves the current live content from preview to final when the product promotes it, after
    // proving that the promotion continues the revision being tracked.
    override fun observePhasePromotion(promotion: ProductPhasePromotion): AdoptionDirectSettlement {
        assertCaptureLane()
        // The final text is captured once up front; empty text is refused.
        val sourceText = promotion.captureFinalSourceText()
        if (sourceText.isEmpty()) return AdoptionDirectSettlement.MetadataUnavailable
        val snapshot = currentLiveContent.get() ?: return AdoptionDirectSettlement.MetadataUnavailable
        // Only the current live content qualifies, and only for the promotion's own content
        // instance.
        val state = liveContents[snapshot.handle]
            ?.takeIf { it.handle === snapshot.handle }
            ?: return AdoptionDirectSettlement.MetadataUnavailable
        if (state.reference.contentInstanceId != promotion.contentInstanceId) {
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        // Repeating the promotion already applied is idempotent. It reports recorded when the text
        // matches, and unavailable when the same ids arrive with different text.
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
        // If adding 1 overflows, nextRevision is null and the preview-revision check below is
        // skipped.
        val nextRevision = runCatching { Math.addExact(state.productLifecycleRevision, 1L) }.getOrNull()
        // A promotion must move a preview forward, so the lifecycle revision must strictly
        // increase. When it is exactly one step ahead, the named preview revision must be the one
        // held. Example: held revision 4 with preview p1; a promotion to 5 naming p1 passes,
        // naming p2 fails; a promotion to 7 passes without the preview check.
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
        // The generated length is read after the tracker has processed the promotion.
        val generatedLength = current.tracker.activeContentGeneratedLength()
            ?: return AdoptionDirectSettlement.MetadataUnavailable
        // A failed append retires the content, and persistOrAbandon also clears active when this
        // session is current.
        if (!persistOrAbandon(current, items)) {
            retireLiveContent(state)
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        // State changes only after the append succeeds.
        state.contentRevisionId = promotion.finalRevisionId
        state.productLifecycleRevision = promotion.productLifecycleRevision
        state.contentPhase = AdoptionContentPhase.Final
        state.lastPromotionId = promotion.promotionId
        state.sourceText = sourceText
        state.generatedTextFingerprint = textFingerprint
        state.generatedLength = generatedLength
        markHelpLegalActivity(current)
        // Reinstalling the same handle refreshes the snapshot, so the identity carries the new
        // revision and phase, and it announces the final text with FinalContentReady.
        installLiveContent(state)
        return AdoptionDirectSettlement.Recorded
    }

    // Records a host action taken directly on the live content, such as a send.
    override fun observeDirectAction(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        observation: AdoptionDirectHostObservation,
    ): AdoptionDirectSettlement {
        assertCaptureLane()
        // Expired content is expired and retired along the way, and the call reports unavailable.
        val state = unexpiredLiveContentState(content) ?: return AdoptionDirectSettlement.MetadataUnavailable
        if (!canCapture()) return AdoptionDirectSettlement.MetadataUnavailable
        // The action must name exactly the installed identity: content, revision, phase, lifecycle
        // revision and promotion id.
        if (
            state.reference.contentInstanceId != action.contentInstanceId ||
            state.contentRevisionId != action.contentRevisionId ||
            state.contentPhase != action.contentPhase ||
            state.productLifecycleRevision != action.productLifecycleRevision ||
            state.lastPromotionId != action.promotionId
        ) {
            return AdoptionDirectSettlement.MetadataUnavailable
        }
        // A typed proof from the host supplies the observation; without one, an unobservable
        // observation with no read scope is used.
        val typed = observation.typedProof?.toObservation()
        val tracker = state.owner.tracker
        val normalizedObservation = typed ?: unavailableObservation()
        // Without a typed authority it follows the read scope: full gives FullEditor, windowed
        // gives Windowed, none gives Unavailable.
        val authority = typed?.observationAuthority ?: when (normalizedObservation.observationScope) {
            AdoptionInputReadScope.Full -> AdoptionObservationAuthority.FullEditor
            AdoptionInputReadScope.Windowed -> AdoptionObservationAuthority.Windowed
            AdoptionInputReadScope.None -> AdoptionObservationAuthority.Unavailable
        }
        // Each authority without a typed reason gets a fixed reason, for example Windowed gives
        // ProofIncomplete.
        val reason = typed?.observationReason ?: when (authority) {
            AdoptionObservationAuthority.FullEditor -> AdoptionObservationReason.None
            AdoptionObservationAuthority.FullSegment -> AdoptionObservationReason.ScopeMismatch
            AdoptionObservationAuthority.Windowed -> AdoptionObservationReason.ProofIncomplete
            AdoptionObservationAuthority.Unavailable -> AdoptionObservationReason.ProofMissing
        }
        // Without a proof time, completion is placed 1 ms before the host began invoking; a
        // non-positive invoking time gives 0. Example: invoking at 5,000 gives 4,999.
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
        // An empty item list means the tracker recorded nothing. It counts as recorded and does
        // not touch activity.
        if (items.isEmpty()) return AdoptionDirectSettlement.Recorded
        val persisted = persistOrAbandon(state.owner, items)
        if (persisted) touchLiveContent(state)
        return if (persisted) AdoptionDirectSettlement.Recorded else AdoptionDirectSettlement.MetadataUnavailable
    }

    // Announces the current content again to the observation listener, for example after the
    // observer was re-created.
    override fun rearmLiveContentObservation(reason: AdoptionObservationArmReason) {
        assertCaptureLane()
        val snapshot = currentLiveContent.get() ?: return
        val state = unexpiredLiveContentState(snapshot.handle) ?: return
        if (!canCapture()) return
        // Content restored from a checkpoint has no source text, so it is never re-armed.
        val sourceText = state.sourceText ?: return
        onLiveContentAvailable(snapshot.identity, sourceText, reason)
    }

    // Records a split action on the live content.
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
        // require throws IllegalArgumentException on empty segment text. It sits outside
        // runCatching, so the exception reaches the caller.
        require(segmentText.length > 0)
        // The split action is always recorded as unobservable, with no proof and a completion time
        // of 0.
        val observation = AdoptionContentObservation(
            finalText = "",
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

    // Records the verification outcome of a split action, under the same liveness and content
    // checks as the split action itself.
    override fun observeSplitVerification(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        verification: AdoptionVerification,
    ): AdoptionSplitSettlement {
        assertCaptureLane()
        val state = unexpiredLiveContentState(content)
            ?: return AdoptionSplitSettlement.MetadataUnavailable
        if (!canCapture() ||
            state.reference.contentInstanceId != action.contentInstanceId
        ) {
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        val items = runCatching {
            state.owner.tracker.observeSplitVerification(action, verification)
        }.getOrNull() ?: return AdoptionSplitSettlement.MetadataUnavailable
        if (items.isEmpty()) return AdoptionSplitSettlement.Recorded
        val persisted = persistOrAbandon(state.owner, items)
        if (persisted) touchLiveContent(state)
        return if (persisted) AdoptionSplitSettlement.Recorded
        else AdoptionSplitSettlement.MetadataUnavailable
    }

    // Records the insert and return actions that end a split, along with their verification.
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
        // A full-segment proof, when present, supplies the observation. Otherwise the same
        // no-proof observation as a plain split action is used.
        val observation = batch.fullSegmentProof?.toObservation()
            ?: AdoptionContentObservation(
                finalText = "",
                contentMatch = AdoptionContentMatch.Unobservable,
                observationScope = AdoptionInputReadScope.None,
                attributionConfidence = AdoptionAttributionConfidence.None,
                observationAuthority = AdoptionObservationAuthority.Unavailable,
                observationReason = AdoptionObservationReason.ProofMissing,
                proofCompletedAtUptimeMs = 0L,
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

    // Resolves the current live content first. Expired content is expired and retired, and no
    // split is expected.
    override fun beginSplit(
        segments: List<String>,
    ): AdoptionSplitPrepareResult<AdoptionPreparedSplit> =
        when (val eligibility = liveContentEligibility()) {
            is AdoptionLiveContentEligibility.Attributed ->
                beginSplit(eligibility.content, segments)
            is AdoptionLiveContentEligibility.Expired -> {
                expireLiveContent(eligibility.content)
                AdoptionSplitPrepareResult.NotExpected
            }
            AdoptionLiveContentEligibility.NotAttributed -> AdoptionSplitPrepareResult.NotExpected
        }

    // Opens a split send against the given live content and returns its token and the first
    // segment's token.
    override fun beginSplit(
        content: AdoptionLiveContentHandle,
        segments: List<String>,
    ): AdoptionSplitPrepareResult<AdoptionPreparedSplit> {
        assertCaptureLane()
        // Without direct-send support, no split is expected; that is reported differently from
        // metadata being unavailable.
        if (!canDispatchDirectSend()) return AdoptionSplitPrepareResult.NotExpected
        val state = unexpiredLiveContentState(content)
            ?: return splitMetadataUnavailable()
        if (!canCapture()) return splitMetadataUnavailable()
        val current = state.owner
        val send = runCatching {
            current.tracker.prepareSplitSend(segments)
        }.getOrNull() ?: return splitMetadataUnavailable()
        // The split is registered only after its events are appended. Later segment calls find
        // their content through this entry.
        if (!persistOrAbandon(current, send.items)) return splitMetadataUnavailable()
        splitOwners[send.token] = state
        touchLiveContent(state)
        return AdoptionSplitPrepareResult.Prepared(
            AdoptionPreparedSplit(
                send.token,
                send.firstSegmentToken,
            ),
        )
    }

    // Prepares the insertion of one split segment.
    override fun prepareSplitSegmentInsertion(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken> {
        assertCaptureLane()
        // The segment text must equal the split's text at that index. An out-of-range index also
        // fails here, without revoking the split.
        if (split.segments.getOrNull(segmentIndex) != segment)
            return splitMetadataUnavailable()
        val state = splitOwners[split] ?: return splitMetadataUnavailable()
        // Losing capture or send support mid-split revokes the split. Its owner moves to the
        // revoked map, where only finishSplit and rollback settlement can still find it.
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

    // Settles one segment insertion. No lane assertion here, but persistOrAbandon asserts it
    // before writing.
    override fun settleSplitSegmentInsertion(
        token: AdoptionSplitSegmentToken,
        resolution: AdoptionSplitInsertionResolution,
    ): AdoptionSplitSettlement {
        val state = splitOwners[token.split]
            ?: return AdoptionSplitSettlement.MetadataUnavailable
        val current = state.owner
        val item = runCatching {
            when (resolution) {
                // An applied segment is fingerprinted from the split's own text at the token's
                // index, not from caller input.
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

    // Records the intent to send a segment that was just inserted.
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
            // The segment is treated as read back exactly as inserted, with a windowed scope.
            // compare therefore yields an unobservable match with low confidence, because the
            // scope is not full.
            current.tracker.prepareSplitSegmentSendIntent(
                token = token,
                observation = observationForKnownText(segment),
                generatedTextFingerprint = fingerprint(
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
        return AdoptionSplitPrepareResult.Prepared(token)
    }

    // Built by appendSplitSettlement, which revokes the split if building or appending fails.
    override fun recordSplitSegmentDispatched(
        token: AdoptionSplitSegmentToken,
        result: AdoptionDispatchResult,
    ): AdoptionSplitSettlement =
        appendSplitSettlement(token, RecordSplitSegmentDispatchedEvent(token, result))

    // Same shared path as dispatch. An abort that cannot be recorded also revokes the split.
    override fun abortSplitSegmentDispatch(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionSplitSettlement =
        appendSplitSettlement(token, AbortSplitSegmentDispatchEvent(token, reasonCode))

    /**
     * Returns nothing, so failures show only as revoked split effects. The verification is
     * recorded under verification config version 1 with a 2,000 ms window.
     */
    override fun verifySplitSegment(
        token: AdoptionSplitSegmentToken,
        verification: AdoptionVerification,
        reasonCode: String?,
    ) {
        // A split that is no longer live-owned, whether finished or revoked, is ignored.
        val state = splitOwners[token.split] ?: return
        val item = runCatching {
            state.owner.tracker.splitSegmentVerified(
                token = token,
                verification = verification,
                verificationConfigVersion = 1,
                verificationWindowMs = VERIFICATION_WINDOW_MS,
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

    // Prepares the restoration of the pre-split text after a segment failed.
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
            // The restored text is fingerprinted in the session scope, like generated text.
            current.tracker.prepareOperationRollback(
                failedSegment = failedSegment,
                restoredText = restoredText,
                restoredTextFingerprint = fingerprint(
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
        // The owner record links the rollback to both the split and the content, so it can settle
        // even after the split has been revoked.
        operationRollbackOwners[prepared.token] = OperationRollbackOwner(split, state)
        touchLiveContent(state)
        return AdoptionSplitPrepareResult.Prepared(prepared.token)
    }

    // Settles a rollback and remembers whether it was applied, for finishSplit.
    override fun settleOperationRollback(
        token: AdoptionOperationRollbackToken,
        resolution: AdoptionOperationRollbackResolution,
    ): AdoptionSplitSettlement {
        // Removed first, so each rollback token settles at most once.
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
        if (item == null) {
            revokeSplitEffects(split)
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        if (!persistOrAbandon(current, listOf(item))) {
            revokeSplitEffects(split)
            return AdoptionSplitSettlement.MetadataUnavailable
        }
        // An applied rollback is remembered only while this same content still owns the split,
        // live or revoked. Any other outcome forgets an earlier applied one.
        if (
            resolution == AdoptionOperationRollbackResolution.Applied &&
            (splitOwners[split] === content || revokedSplitTerminalOwners[split] === content)
        ) {
            appliedRollbackRestorations[split] = content
        } else {
            appliedRollbackRestorations.remove(split)
        }
        // Touching does nothing when the content was already retired.
        touchLiveContent(content)
        return AdoptionSplitSettlement.Recorded
    }

    // Ends a split. The content is either kept (restored) or its checkpoint is deleted and it is
    // retired.
    override fun finishSplit(
        split: AdoptionSplitSendToken,
        reason: AdoptionSplitCloseReason,
    ) {
        // Looks in live owners, then in revoked owners. An unknown split is ignored.
        val content = splitOwners.remove(split) ?: revokedSplitTerminalOwners.remove(split) ?: return
        val appliedRollback = appliedRollbackRestorations.remove(split) === content
        // A failed split whose rollback was applied restores the content instead of ending it.
        // Example: Failed with an applied rollback gives restore=true, no delete mutation, and the
        // content stays installed. Any other reason, or no rollback, deletes the checkpoint and
        // retires the content.
        val restore = reason == AdoptionSplitCloseReason.Failed && appliedRollback
        // If the tracker refuses the finish item, the split entries are already gone and the
        // content stays as it is.
        val item = runCatching {
            content.owner.tracker.finishSplitSend(
                split,
                reason.wireValue,
                restore,
            )
        }.getOrNull() ?: return
        // The content is touched before persisting, so the kept content's idle window restarts.
        if (restore) {
            touchLiveContent(content)
        }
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
        // A failed append retires even restored content. persistLiveContent is called directly, so
        // active is not cleared.
        if (!restore || !persisted) {
            retireLiveContent(content)
        }
    }

    // Needs capture permission and an active session, not live content. Failures are ignored
    // because nothing is returned.
    override fun cancelSplit(segments: List<String>) {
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

    // Asserts the lane first, so by default any capture path called off the main looper throws.
    private fun canCapture(): Boolean {
        assertCaptureLane()
        return hasAuthenticatedSubject()
    }

    // A throwing callback counts as unsupported.
    private fun canDispatchDirectSend(): Boolean = runCatching(directSendSupported).getOrDefault(false)

    private fun activeForCapture(): Active? = if (canCapture()) active else null

    // Resumes only a checkpoint fenced to this document that is still inside
    // both the idle window and the overall interaction window.
    internal fun restoreLiveContent(documentIdentity: String): Boolean {
        assertCaptureLane()
        // Refused while any live content is already installed.
        if (!canCapture() || currentLiveContent.get() != null) {
            return false
        }
        // The document identity is fingerprinted in the same domain the checkpoint writer used,
        // and the loaded checkpoint must carry exactly that fence.
        val documentFingerprint = fingerprint(ADOPTION_LIVE_CONTENT_DOCUMENT_DOMAIN, documentIdentity)
        val checkpoint = runCatching { loadLiveContent(documentFingerprint) }.getOrNull() ?: return false
        if (checkpoint.documentFenceFingerprint != documentFingerprint) return false
        val now = nowMs()
        // The stored expiry and both windows are checked, each as at-or-beyond. Example: last
        // activity 0, now 1,800,000 reaches the idle window, so nothing is restored.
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
        // Generation start is set to the interaction start, because the checkpoint stores no
        // generation time.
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
        // Replaces any current session with the restored one.
        active = restored
        // Restored content has no source text, starts at lifecycle revision 1 and uses the content
        // instance id as its revision id. installLiveContent therefore makes no availability
        // announcement, and rearmLiveContentObservation skips it.
        installLiveContent(
            LiveContentState(
                handle = RuntimeLiveContentHandle(),
                owner = restored,
                reference = checkpoint.reference,
                sourceText = null,
                contentRevisionId = checkpoint.reference.contentInstanceId,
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

    // Records an applied insert and turns its text into the current live content, checkpointed
    // when an opening document fence exists.
    private fun persistInsertedContent(
        current: Active,
        item: AdoptionBatchItem,
        generatedText: String,
    ): Boolean {
        assertCaptureLane()
        // Every active-content field must be available from the tracker. If any is missing, the
        // insert item is not written at all and the insert reports failure.
        val contentInstanceId = current.tracker.activeContentInstanceId() ?: return false
        val generatedTextFingerprint = current.tracker.activeContentFingerprint() ?: return false
        val generatedLength = current.tracker.activeContentGeneratedLength() ?: return false
        val contentPhase = current.tracker.activeContentPhase() ?: return false
        val revisionId = current.tracker.activeContentRevisionId() ?: return false
        val productLifecycleRevision = current.tracker.activeProductLifecycleRevision() ?: return false
        val previous = currentLiveContent.get()
        val previousState = previous?.handle?.let(liveContents::get)
        // A re-insert for the same session and content instance keeps the existing handle, so
        // handles already handed out stay valid. Anything else gets a new handle, and the old
        // content is retired on install.
        val sameAttempt =
            previousState?.takeIf { it.owner === current && it.reference.contentInstanceId == contentInstanceId }
        val handle = sameAttempt?.handle ?: RuntimeLiveContentHandle()
        // Clamped to the interaction start, so a clock behind it never yields a negative elapsed
        // time.
        val now = nowMs().coerceAtLeast(current.interactionStartedAtMs)
        if (elapsedAtOrBeyond(now, current.interactionStartedAtMs, ADOPTION_LIVE_INTERACTION_WINDOW_MS)) {
            // The interaction window is over: record the insert together with the expiry.
            val expired = runCatching {
                // The expiry is reported as 7,200 s; if the tracker refuses it, the insert item is
                // written alone. No content is installed, and active is kept even when this append
                // fails.
                current.tracker.expireActiveContent(
                    contentInstanceId,
                    (ADOPTION_LIVE_INTERACTION_WINDOW_MS / 1000).toInt(),
                )
            }.getOrNull()
            return runCatching {
                persistLiveContent(
                    listOfNotNull(item, expired),
                    AdoptionLiveContentMutation.None,
                )
            }.isSuccess
        }
        // Null unless an opening authority with a document proof exists. Help-reply sessions hold
        // no opening leases, so their content gets no checkpoint.
        val documentFenceFingerprint = openingDocumentFenceFingerprint(current)
        val state = LiveContentState(
            handle = handle,
            owner = current,
            reference = AdoptionLiveContentReference(contentInstanceId),
            sourceText = generatedText,
            contentRevisionId = revisionId,
            productLifecycleRevision = productLifecycleRevision,
            contentPhase = contentPhase,
            generatedTextFingerprint = generatedTextFingerprint,
            generatedLength = generatedLength,
            documentFenceFingerprint = documentFenceFingerprint,
            interactionStartedAtMs = current.interactionStartedAtMs,
            lastActivityAtMs = now,
        )
        val mutation = documentFenceFingerprint
            ?.let { AdoptionLiveContentMutation.UpsertInserted(state.checkpoint(it)) }
            ?: AdoptionLiveContentMutation.None
        // On failure the content is not installed, and the session is dropped if it is current.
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
        // A throwing fingerprint yields no fence, so the content is kept in memory without a
        // checkpoint rather than failing the insert.
        return runCatching {
            fingerprint(ADOPTION_LIVE_CONTENT_DOCUMENT_DOMAIN, authority.proof.documentIdentity.stableToken)
        }.getOrNull()
    }

    // Builds the checkpoint from the state and its session.
    private fun LiveContentState.checkpoint(
        exactDocumentFenceFingerprint: String,
    ): AdoptionLiveContentCheckpoint {
        // Expiry is the earlier of the idle and interaction deadlines, each capped at
        // Long.MAX_VALUE. Example: last activity 1,000,000 and start 0 give min(2,800,000,
        // 7,200,000) = 2,800,000.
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

    // Content without a document fence was never checkpointed, so there is nothing to delete and
    // the mutation is None.
    private fun deleteMutation(
        state: LiveContentState,
        reason: AdoptionLiveContentDeleteReason,
    ): AdoptionLiveContentMutation =
        state.documentFenceFingerprint?.let { fingerprint ->
            AdoptionLiveContentMutation.DeleteExpected(state.reference, fingerprint, reason)
        } ?: AdoptionLiveContentMutation.None

    private fun installLiveContent(state: LiveContentState) {
        val previous = currentLiveContent.get()?.let { current -> liveContents[current.handle] }
        // Installing a different handle retires and announces the previously current content.
        // Reinstalling the same handle only refreshes the snapshot.
        if (previous != null && previous.handle !== state.handle) {
            liveContents.remove(previous.handle)
            runCatching { onLiveContentRetired(previous.snapshot().identity) }
        }
        // The map entry is written before the snapshot is published, so a reader of the snapshot
        // can resolve its handle.
        liveContents[state.handle] = state
        currentLiveContent.set(state.snapshot())
        // Announced only when source text is known. Final content arms with FinalContentReady,
        // anything else with ContentPublished, and listener exceptions are swallowed.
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

    // Three checks apply: the handle is this runtime's own type, it is the current snapshot's
    // handle, and its content instance is still the tracker's active one.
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

    // Expiry is detected lazily. Any call that reaches expired content expires and retires it, and
    // gets null.
    private fun unexpiredLiveContentState(content: AdoptionLiveContentHandle): LiveContentState? {
        val state = liveContentState(content) ?: return null
        val expired = isExpired(state.snapshot(), nowMs())
        if (!expired) return state
        expireLiveContent(content)
        return null
    }

    private fun touchLiveContent(state: LiveContentState) {
        // Retired or replaced states are ignored.
        if (liveContents[state.handle] !== state) return
        val timestamp = nowMs()
        // Content and session activity times only move forward. The snapshot is republished so
        // eligibility sees the new time.
        if (timestamp >= state.lastActivityAtMs) state.lastActivityAtMs = timestamp
        if (timestamp >= state.owner.lastLegalActivityAtMs) {
            state.owner.lastLegalActivityAtMs = timestamp
        }
        currentLiveContent.set(state.snapshot())
    }

    // Removes the state and announces its identity, unless it was already replaced.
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

    // The identity carries content id, revision id, phase and lifecycle revision, so a promotion
    // gives listeners a new identity.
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

    // Reaching the bound exactly counts as elapsed. A clock before start, or an overflow, also
    // counts as elapsed, so a doubtful reading ends content rather than extending it. Example:
    // start 0, now 1,800,000, bound 1,800,000 gives true.
    private fun elapsedAtOrBeyond(currentTimeMs: Long, startMs: Long, boundMs: Long): Boolean {
        if (currentTimeMs < startMs) return true
        val elapsed = runCatching { Math.subtractExact(currentTimeMs, startMs) }.getOrNull()
            ?: return true
        return elapsed >= boundMs
    }

    // Empty lists succeed without touching storage. A failed append ends the session only while it
    // is still current, so a stale owner's failure never clears a newer session.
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

    // Same contract, but through persistOpeningResume with a checkpoint mutation. There is no
    // empty-list shortcut, so a lone delete or upsert is still written.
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

    // The scope is "opening-resume:" plus the resume id, a colon and the field name, so equal
    // values fingerprint differently under different resume ids.
    private fun resumeFingerprint(
        reference: AdoptionOpeningResumeReference,
        field: String,
        value: String,
    ): String = fingerprint("opening-resume:${reference.resumeId}:$field", value)

    // Candidates are paired by position. Id, index, style fingerprint (both null when there is no
    // style) and text fingerprint must all match.
    private fun resumeCandidatesMatch(
        reference: AdoptionOpeningResumeReference,
        stored: List<AdoptionOpeningResumeCandidate>,
        current: List<OpeningAdoptionCandidate>,
    ): Boolean {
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

    // Returns the session only when capture is allowed and the lease is both owned by the active
    // session and its current generation.
    private fun helpOwner(generation: HelpReplyAdoptionGenerationLease): Active? {
        val lease = generation as? HelpGeneration ?: return null
        val current = activeForCapture()
        return current?.takeIf { it === lease.owner && it.helpGeneration === lease }
    }

    // The lease's authority is cast back to the Active that bindGenerationStarted stored, then
    // checked the same way.
    private fun openingOwner(generation: OpeningAdoptionGenerationLease): Active? {
        val owner = generation.authority as? Active ?: return null
        val current = activeForCapture()
        return current?.takeIf { it === owner && it.openingGeneration === generation }
    }

    // Settles a help insert against its own session's tracker. The session does not have to be
    // active.
    private fun settleHelpInsert(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement {
        val lease = insert as? HelpInsert ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        val owner = lease.owner
        // Rejected and stale context both map to Failed and differ only in their reason code.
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
        // An applied insert installs live content. Other outcomes append the item alone.
        val persisted = if (resolution == HelpReplyAdoptionInsertResolution.Applied) {
            persistInsertedContent(owner, result, lease.text)
        } else {
            persistOrAbandon(owner, listOf(result))
        }
        if (!persisted) return HelpReplyAdoptionSettlement.MetadataUnavailable
        markHelpLegalActivity(owner)
        if (resolution == HelpReplyAdoptionInsertResolution.Applied) {
            owner.insertedText = lease.text
        }
        return HelpReplyAdoptionSettlement.Recorded
    }

    // Adapts a single-item builder to the list path.
    private fun appendHelpPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        event: (Active, AdoptionLifecyclePresentationToken) -> AdoptionBatchItem,
    ): HelpReplyAdoptionSettlement =
        appendHelpPresentationItems(presentation, AppendHelpPresentationEvent(event))

    // The lease is only type-checked; its session need not be active.
    private fun appendHelpPresentationItems(
        presentation: HelpReplyAdoptionPresentationLease,
        events: (Active, AdoptionLifecyclePresentationToken) -> List<AdoptionBatchItem>?,
    ): HelpReplyAdoptionSettlement {
        val lease = presentation as? HelpPresentation
            ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        val items = runCatching { events(lease.owner, lease.token) }.getOrNull()
            ?: return HelpReplyAdoptionSettlement.MetadataUnavailable
        return if (persistOrAbandon(lease.owner, items)) HelpReplyAdoptionSettlement.Recorded
        else HelpReplyAdoptionSettlement.MetadataUnavailable
    }

    // Regenerated, reset, dismissed and context lost close the result. The other reasons discard
    // the presentation, and failed and stream closed are both reported as "unknown".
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

    private fun helpReason(reason: HelpReplyAdoptionLifecycleReason): String =
        when (reason) {
            HelpReplyAdoptionLifecycleReason.EmptyResult -> "empty_result"
            HelpReplyAdoptionLifecycleReason.CandidateMismatch -> "candidate_mismatch"
            HelpReplyAdoptionLifecycleReason.PreviewActed -> "preview_acted"
            else -> "unknown"
        }

    // Every help failure uses the single Unavailable storage failure, whatever the cause.
    private fun <T> helpMetadataUnavailable(): HelpReplyAdoptionPrepareResult<T> =
        HelpReplyAdoptionPrepareResult.MetadataUnavailable(
            HelpReplyAdoptionStorageFailure.Unavailable,
        )

    // Per-session state; the lease wrappers tie generation, presentation and insert steps back to
    // the session that owns them.
    internal data class Active(
        var tracker: AdoptionSessionTracker,
        val taskType: AdoptionTaskType,
        val requestId: String,
        val recordId: String,
        var fingerprintScope: String,
        var interactionStartedAtMs: Long,
        val generationStartedAtMs: Long,
        var lastLegalActivityAtMs: Long = generationStartedAtMs,
        var regenerateReuseCandidate: RegenerateReuseCandidate? = null,
        var insertedText: String? = null,
        var helpGeneration: HelpGeneration? = null,
        var helpPreview: HelpPresentation? = null,
        var helpFinal: HelpPresentation? = null,
        var openingGeneration: OpeningAdoptionGenerationLease? = null,
        var openingFinal: OpeningAdoptionFinalLease? = null,
        var openingPresentation: OpeningAdoptionPresentationLease? = null,
        var openingInsert: OpeningAdoptionInsertLease? = null,
        var openingResumeReference: AdoptionOpeningResumeReference? = null,
    )

    private fun <T> openingInvalidState(): OpeningAdoptionPrepareResult<T> =
        OpeningAdoptionPrepareResult.MetadataUnavailable(OpeningAdoptionMetadataUnavailableReason.InvalidState)

    private fun <T> openingStorageUnavailable(): OpeningAdoptionPrepareResult<T> =
        OpeningAdoptionPrepareResult.MetadataUnavailable(OpeningAdoptionMetadataUnavailableReason.StorageFailure)

    // Each triple holds id, index and text. Example: ids a and b with indexes 0 and 0 fail on the
    // duplicate index; any empty text fails.
    private fun isValidCandidateRoster(
        candidates: List<Triple<String, Int, String>>,
    ): Boolean {
        if (candidates.isEmpty()) return false
        if (candidates.any { (id, length, hash) ->
                id.isBlank() || length < 0 || hash.isEmpty()
            }
        ) {
            return false
        }
        return candidates.map { it.first }.distinct().size == candidates.size &&
            candidates.map { it.second }.distinct().size == candidates.size
    }

    // Used when a direct action arrives without a typed proof. The caller fills in authority,
    // reason and completion time.
    private fun unavailableObservation(): AdoptionContentObservation =
        AdoptionContentObservation(
            finalText = "",
            contentMatch = AdoptionContentMatch.Unobservable,
            observationScope = AdoptionInputReadScope.None,
            attributionConfidence = AdoptionAttributionConfidence.None,
        )

    private fun observationForKnownText(text: String): AdoptionContentObservation =
        compare(
            sourceText = text,
            finalText = text,
            scope = AdoptionInputReadScope.Windowed,
        )

    // Shared by dispatch and abort records. A failure to build or append revokes the split;
    // success touches the content.
    private fun appendSplitSettlement(
        token: AdoptionSplitSegmentToken,
        item: (Active) -> AdoptionBatchItem,
    ): AdoptionSplitSettlement {
        val state = splitOwners[token.split] ?: return AdoptionSplitSettlement.MetadataUnavailable
        val owner = state.owner
        val prepared = runCatching { item(owner) }.getOrNull()
            ?: run {
                revokeSplitEffects(token.split)
                return AdoptionSplitSettlement.MetadataUnavailable
            }
        return if (persistOrAbandon(owner, listOf(prepared))) {
            touchLiveContent(state)
            AdoptionSplitSettlement.Recorded
        } else {
            revokeSplitEffects(token.split)
            AdoptionSplitSettlement.MetadataUnavailable
        }
    }

    // An already revoked or finished split is left unchanged.
    private fun revokeSplitEffects(split: AdoptionSplitSendToken) {
        val state = splitOwners.remove(split) ?: return
        // Keep the owner of the revoked split.
        revokedSplitTerminalOwners[split] = state
    }

    private fun appendExactSettlement(current: Active, item: AdoptionBatchItem): Boolean =
        try {
            assertCaptureLane()
            appendDurably(listOf(item))
            true
        } catch (e: Exception) {
            if (active === current) active = null
            false
        }

    // Split failures reuse the help-reply storage failure value.
    private fun <T> splitMetadataUnavailable(): AdoptionSplitPrepareResult<T> =
        AdoptionSplitPrepareResult.MetadataUnavailable(HelpReplyAdoptionStorageFailure.Unavailable)

    // Derives how much of the source text survived in the read-back text.
    private fun compare(
        sourceText: String,
        finalText: String,
        scope: AdoptionInputReadScope,
    ): AdoptionContentObservation {
        // Below full scope nothing is compared: the match is unobservable, with low confidence for
        // a windowed read and none for no read.
        if (scope != AdoptionInputReadScope.Full) {
            return AdoptionContentObservation(
                finalText = finalText,
                contentMatch = AdoptionContentMatch.Unobservable,
                observationScope = scope,
                attributionConfidence =
                    if (scope == AdoptionInputReadScope.None) {
                        AdoptionAttributionConfidence.None
                    } else {
                        AdoptionAttributionConfidence.Low
                    },
                normalizationVersion = 1,
                anchorMatch = false,
            )
        }
        val source = AdoptionV2TextNormalization.normalize(sourceText)
        val final = AdoptionV2TextNormalization.normalize(finalText)
        // Both texts are normalized first. Equal texts match exactly. Otherwise the retained ratio
        // in permille decides between edited-retained (at or above the library minimum) and
        // replaced, and a null ratio is unobservable.
        val ratio = AdoptionV2TextNormalization.retainedRatioPermille(source, final)
        val match =
            when {
                source == final -> AdoptionContentMatch.Exact
                ratio == null -> AdoptionContentMatch.Unobservable
                ratio >= AdoptionV2TextNormalization.EDITED_RETAINED_MINIMUM_PERMILLE -> AdoptionContentMatch.EditedRetained
                else -> AdoptionContentMatch.Replaced
            }
        return AdoptionContentObservation(
            finalText = finalText,
            contentMatch = match,
            observationScope = scope,
            attributionConfidence =
                if (match == AdoptionContentMatch.Unobservable) {
                    AdoptionAttributionConfidence.Low
                } else {
                    AdoptionAttributionConfidence.High
                },
            retainedRatioPermille = ratio,
            normalizationVersion = 1,
            anchorMatch = ratio != null,
        )
    }

    // For the non-negative windows used here this caps at Long.MAX_VALUE. Example: Long.MAX_VALUE
    // − 10 plus 1,800,000 gives Long.MAX_VALUE.
    private fun saturatedAdd(value: Long, delta: Long): Long =
        if (Long.MAX_VALUE - value < delta) Long.MAX_VALUE else value + delta

    // Help insert lease. It keeps the text so an applied settlement can install it as live
    // content.
    private class HelpInsert(
        val owner: Active,
        val token: AdoptionLifecycleInsertToken,
        val text: String,
        val productContent: ProductContentReference?,
        val productLifecycleRevision: Long?,
    ) : HelpReplyAdoptionInsertLease

    // Immutable copy published through the atomic reference; handle identity ties it back to the
    // mutable state.
    private data class LiveContentSnapshot(
        val handle: RuntimeLiveContentHandle,
        val identity: AdoptionLiveContentIdentity,
        val interactionStartedAtMs: Long,
        val lastActivityAtMs: Long,
    )

    // Mutable state for one installed content. Revision, phase, promotion id and text change
    // together in observePhasePromotion; lastActivityAtMs moves through touchLiveContent.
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

    // Authority shared by a final lease and its presentation lease. It holds the proof and
    // candidates needed to write the resume checkpoint.
    private data class OpeningFinalAuthority(
        val owner: Active,
        val token: AdoptionLifecyclePresentationToken,
        val resumeReference: AdoptionOpeningResumeReference,
        val proof: OpeningAdoptionResumeProof,
        val candidates: List<OpeningAdoptionCandidate>,
    )

    // Authority of an opening insert lease. Its text becomes the live-content source on an applied
    // settlement.
    private data class OpeningInsertAuthority(
        val owner: Active,
        val token: AdoptionLifecycleInsertToken,
        val text: String,
        val productContent: ProductContentReference?,
        val productLifecycleRevision: Long?,
    )

    // Links a rollback token to the split and the content it restores.
    private data class OperationRollbackOwner(
        val split: AdoptionSplitSendToken,
        val content: LiveContentState,
    )

    // Snapshot of the previous interaction taken when a regenerate starts. exactHostFence is
    // compared as is, while the source is kept only as a fingerprint.
    internal data class RegenerateReuseCandidate(
        val interactionId: String,
        val interactionStartedAtMs: Long,
        val lastLegalActivityAtMs: Long,
        val sourceFingerprint: String,
        val exactHostFence: String,
    )
}
