package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentHandle
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationCause
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationProof
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationCause
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionHostFenceProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionLineage
import ai.prileno.keyboard.app.surface.OpeningAdoptionMetadataUnavailableReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionEventContext
import ai.prileno.keyboard.core.AdoptionImeSurface
import ai.prileno.keyboard.core.AdoptionOperationRollbackToken
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AdoptionSessionTracker
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import ai.prileno.keyboard.core.AdoptionTaskType
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

// Starts and tracks attribution sessions for help-reply and opening generations.
class AndroidAdoptionRuntime(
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
    private val loadOpeningResume: (AdoptionOpeningResumeReference) -> AdoptionOpeningResumeCheckpoint =
        { AdoptionOpeningResumeCheckpointResult.ResumeUnavailable },
    private val openingResumeAuthSessionFingerprint: () -> String = {
        fingerprint("opening-resume-auth-session", "runtime")
    },
    private val openingResumeId: () -> String = { UUID.randomUUID().toString() },
    private val assertCaptureLane: () -> Unit = { check(Looper.myLooper() == Looper.getMainLooper()) },
    private val persistLiveContent: (List<AdoptionBatchItem>, AdoptionLiveContentMutation) -> Unit = { events, _ ->
        appendDurably(events)
    },
    private val loadLiveContent: (String) -> AdoptionLiveContentCheckpoint = {
        AdoptionLiveContentCheckpointResult.Unavailable
    },
    private val onLiveContentAvailable: (AdoptionLiveContentIdentity, String, AdoptionObservationArmReason) -> Unit = { _, _, _ -> },
    private val onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit = {},
    private val observedActionProducerCapable: Boolean = false
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    private companion object {
        /**
         * 30 min = 1,800,000 ms of idle time allowed between legal activity and a reusing
         * regenerate.
         */
        const val INTERACTION_REUSE_IDLE_MS = 30L * 60L * 1000L
        /**
         * 120 min = 7,200,000 ms measured from interaction start, which caps reuse however active
         * the session stays.
         */
        const val INTERACTION_HARD_MAX_MS = 120L * 60L * 1000L
        const val VERIFICATION_WINDOW_MS = 2_000
        const val REGENERATE_SOURCE_FINGERPRINT_SCOPE = "opening-regenerate-source"
        const val LIVE_CONTENT_DOCUMENT_FINGERPRINT_SCOPE = "live-content-document"
    }

    private class HelpGeneration(
        val owner: Active,
        val proof: HelpReplyAdoptionGenerationProof?
    ) : HelpReplyAdoptionGenerationLease

    private class RuntimeLiveContentHandle : AdoptionLiveContentHandle

    private var active: Active? = null
    // Identity maps key by token instance, so two equal-but-distinct tokens are tracked
    // separately.
    private val splitOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val revokedSplitTerminalOwners = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val operationRollbackOwners = IdentityHashMap<AdoptionOperationRollbackToken, OperationRollbackOwner>()
    private val appliedRollbackRestorations = IdentityHashMap<AdoptionSplitSendToken, LiveContentState>()
    private val liveContents = IdentityHashMap<RuntimeLiveContentHandle, LiveContentState>()
    private val currentLiveContent = AtomicReference<LiveContentSnapshot?>(null)

    override fun bindGenerationStarted(
        lineage: OpeningAdoptionLineage,
        cause: OpeningAdoptionGenerationCause,
        previousLineage: OpeningAdoptionLineage?
    ): OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease> {
        // The auth check runs before any state changes, so a missing subject leaves the active
        // session untouched.
        if (!hasAuthenticatedSubject()) {
            return OpeningAdoptionPrepareResult.MetadataUnavailable(
                OpeningAdoptionMetadataUnavailableReason.AuthenticationMissing
            )
        }
        // The same timestamp serves as interaction and generation start, because an opening
        // session always starts a new interaction here.
        val started = nowMs()
        // The reuse candidate is captured from the current active session before startAttribution
        // replaces it. Only Regenerate captures one; other causes start a fresh interaction.
        val reuse = if (cause == OpeningAdoptionGenerationCause.Regenerate) {
            active?.captureRegenerateReuseCandidate(previousLineage, started)
        } else {
            null
        }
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
        val lease = OpeningAdoptionGenerationLease(lineage, session)
        session.openingGeneration = lease
        return OpeningAdoptionPrepareResult.Prepared(lease)
    }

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
        // A lease not created by this runtime casts to null and therefore never inherits an
        // interaction.
        val previous = previousGeneration as? HelpGeneration
        val owner = previous?.owner
        // Reuse of the interaction needs all of these: a Regenerate cause, a proof equal to the
        // previous lease's, that lease still being the one held by the current active owner, and
        // both reuse-window checks passing. The idle check is measured from the last legal
        // activity and the hard-max check from the interaction start.
        val inheritedInteraction = cause == HelpReplyAdoptionGenerationCause.Regenerate &&
            proof != null &&
            previous != null &&
            owner != null &&
            active === owner &&
            owner.helpGeneration === previous &&
            previous.proof == proof &&
            withinReuseWindow(started, owner.lastLegalActivityAtMs, INTERACTION_REUSE_IDLE_MS) &&
            withinReuseWindow(started, owner.interactionStartedAtMs, INTERACTION_HARD_MAX_MS)
        val reusedOwner = if (inheritedInteraction) owner else null
        // When reused, the original interaction id and start time carry over, so the hard-max
        // window keeps counting from the first generation and does not restart.
        val session = startAttribution(
            AdoptionTaskType.HelpReply,
            requestId,
            recordId,
            AdoptionEventContext(
                generationSourcePreset = "preset",
                replyCountMode = replyCountMode,
                hostCapabilities = hostCapabilities()
            ),
            AdoptionImeSurface.HelpReply,
            reusedOwner?.tracker?.interactionId,
            reusedOwner?.interactionStartedAtMs ?: started,
            started
        ) ?: return helpMetadataUnavailable()
        // Seeds the idle clock, so the next regenerate's idle window is measured from this
        // generation's start.
        session.lastLegalActivityAtMs = started
        val generation = HelpGeneration(session, proof)
        session.helpGeneration = generation
        return HelpReplyAdoptionPrepareResult.Prepared(generation)
    }

    private fun Active.captureRegenerateReuseCandidate(
        previousLineage: OpeningAdoptionLineage?,
        startedAtMs: Long
    ): RegenerateReuseCandidate? {
        // A null previousLineage fails the requestId comparison, so it never yields a candidate.
        if (previousLineage?.requestId != requestId ||
            previousLineage.generationId != recordId ||
            !withinReuseWindow(startedAtMs, lastLegalActivityAtMs, INTERACTION_REUSE_IDLE_MS) ||
            !withinReuseWindow(startedAtMs, interactionStartedAtMs, INTERACTION_HARD_MAX_MS)
        ) {
            return null
        }
        // The candidate exists only while the final lease is bound by an OpeningFinalAuthority
        // owned by this session and that same authority is still the one presented.
        val finalLease = openingFinal ?: return null
        val bound = finalLease.authority as? OpeningFinalAuthority ?: return null
        if (bound.owner !== this || openingPresentation?.authority !== bound) return null
        val hostFence = bound.proof.hostFence as? OpeningAdoptionHostFenceProof.Available ?: return null
        return RegenerateReuseCandidate(
            interactionId = tracker.interactionId,
            interactionStartedAtMs = interactionStartedAtMs,
            lastLegalActivityAtMs = lastLegalActivityAtMs,
            sourceFingerprint = runCatching {
                // A failing fingerprint yields no candidate instead of propagating the exception
                // out of bindGenerationStarted.
                fingerprint(REGENERATE_SOURCE_FINGERPRINT_SCOPE, bound.proof.sourceToken)
            }.getOrElse { return null },
            beforeCursor = hostFence.beforeCursor
        )
    }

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
        // Any failed start clears active, so a rejected generation also drops the previous session
        // and no later regenerate can reuse it.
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
            // A tracker that throws while being built is handled like blank ids: active is cleared
            // and the caller reports metadata unavailable.
            active = null
            return null
        }
        // The handoff joins record id and interaction id, for example "rec1:abc". The new session
        // replaces active as a side effect.
        return Active(
            tracker,
            task,
            requestId,
            recordId,
            handoff = "$recordId:${tracker.interactionId}",
            interactionStartedAtMs = interactionStartedAtMs,
            generationStartedAtMs = generationStartedAtMs,
            regenerateReuseCandidate = regenerateReuseCandidate
        ).also { active = it }
    }

}
