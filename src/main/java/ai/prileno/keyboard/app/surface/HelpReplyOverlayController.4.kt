package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSelectionState
import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import android.os.Handler
import android.os.Looper

class HelpReplyOverlayController {
    internal val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var helpReplyUiState: HelpReplyGenerationUiState
    private val helpReplySequence = AtomicGenerationEpoch()
    internal val helpReplyTemplateRefreshSequence = AtomicGenerationEpoch()
    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var localHelpReplyRequestPending: Boolean = false
    internal var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
    internal var activeHelpReplyAdoptionPresentation: HelpReplyAdoptionPresentationBinding? = null
    private var helpReplySourceIsOnboarding: Boolean = false
    private var seedOnboardingHelpReplySource: Boolean = false
    internal var onboardingHelpReplyAttemptId: String? = null
    private var helpReplyOnboardingSpotlightDismissed: Boolean = false
    private var helpReplyProductEffectDepth: Int = 0

    internal fun prepareHelpReplySingleRevision(
        lifecycle: HelpReplyAdoptionLifecycle,
        phase: HelpReplyAdoptionContentPhase,
        candidateId: String,
        candidateIndex: Int,
        text: String,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
        completion: (PreparedHelpReplyAdoptionInsert) -> Unit
    ) {
        // When the lifecycle is no longer active, its sequence is stale, or it is frozen, a
        // revision number is still used up, but no reporter observation is queued. Later revisions
        // therefore keep strictly increasing numbers.
        if (
            activeHelpReplyAdoptionLifecycle !== lifecycle ||
            !helpReplySequence.isCurrent(lifecycle.sequence) ||
            lifecycle.frozen
        ) {
            val revision = HelpReplyAdoptionSingleRevision(
                phase,
                candidateId,
                candidateIndex,
                lifecycle.nextRevision,
                text,
                productContent,
                productLifecycleRevision
            )
            // addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a
            // negative revision.
            lifecycle.nextRevision = Math.addExact(lifecycle.nextRevision, 1L)
            completion(PreparedHelpReplyAdoptionInsert.Untracked(lifecycle, revision))
            return
        }
        val revision = HelpReplyAdoptionSingleRevision(
            phase,
            candidateId,
            candidateIndex,
            lifecycle.nextRevision,
            text,
            productContent,
            productLifecycleRevision
        )
        lifecycle.nextRevision = Math.addExact(lifecycle.nextRevision, 1L)
        val untracked = PreparedHelpReplyAdoptionInsert.Untracked(lifecycle, revision)
        // The revision number is already used up, but no reporter work is queued for it.
        if (lifecycle.notExpected) {
            completion(untracked)
            return
        }
        val fence = HelpReplyRevisionFence(lifecycle, lifecycle.sequence, revision)
        // Observations queued while a product effect runs are drained once the outermost effect finishes.
        helpReplyProductEffectDepth++
        try {
            enqueueHelpReplyAdoptionObservation { release ->
                lifecycle.reporter.prepare(
                    fence,
                    { reporter -> reporter.prepareSingleRevision(revision) },
                    { prepared ->
                        untracked.prepared = prepared
                        settlePendingHelpReplySingleRevision(untracked)
                        release()
                    }
                )
            }
            // Completion can run before the queued observation, so untracked.prepared may still be
            // null here. Settlement then waits until the reporter callback fills it in.
            completion(untracked)
        } finally {
            // The decrement sits in finally so the depth is restored even if the enqueue or
            // completion throws. Only the outermost effect, at depth 0, drains the queue.
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    /**
     * Settlement needs both the prepared result from the reporter and a resolution from the
     * caller, and these can arrive in either order. Whichever arrives second settles, and
     * settlementScheduled ensures it runs only once.
     */
    internal fun settlePendingHelpReplySingleRevision(observation: PreparedHelpReplyAdoptionInsert.Untracked) {
        val prepared = observation.prepared ?: return
        val resolution = observation.resolution ?: return
        if (observation.settlementScheduled) return
        observation.settlementScheduled = true
        if (
            resolution == HelpReplyAdoptionInsertResolution.Applied &&
            observation.revision.phase == HelpReplyAdoptionContentPhase.Preview
        ) {
            val lifecycle = observation.lifecycle
            // Only the first applied preview creates a binding. Later applied previews reuse it.
            if (lifecycle.previewPresentation == null) {
                val previewBinding = HelpReplyAdoptionPresentationBinding(
                    lifecycle,
                    prepared.presentation,
                    HelpReplyAdoptionContentPhase.Preview
                )
                lifecycle.previewPresentation = previewBinding
                // A frozen lifecycle keeps its preview binding but does not make it the active
                // presentation.
                if (activeHelpReplyAdoptionLifecycle === lifecycle && !lifecycle.frozen) {
                    activeHelpReplyAdoptionPresentation = previewBinding
                }
                observeHelpReplyAdoptionPresentationCommitted(previewBinding) {
                    activeHelpReplyAdoptionLifecycle === lifecycle &&
                        lifecycle.previewPresentation === previewBinding
                }
            }
        }
        observation.lifecycle.reporter.settleSingleRevision(prepared.insert, resolution)
    }

    internal fun settleHelpReplySingleRevision(
        prepared: PreparedHelpReplyAdoptionInsert,
        resolution: HelpReplyAdoptionInsertResolution
    ) {
        // Only the Untracked variant is accepted. Any other subtype throws ClassCastException.
        val untracked = prepared as PreparedHelpReplyAdoptionInsert.Untracked
        val lifecycle = untracked.lifecycle
        val revision = untracked.revision
        if (
            resolution == HelpReplyAdoptionInsertResolution.Applied &&
            revision.phase == HelpReplyAdoptionContentPhase.Preview
        ) {
            // This is recorded on every applied preview, even when a resolution is already set.
            // freezeActiveHelpReplyPreview needs it.
            lifecycle.lastAppliedPreview = revision
        }
        // The first resolution wins, and later ones are ignored.
        if (untracked.resolution == null) {
            untracked.resolution = resolution
        }
        settlePendingHelpReplySingleRevision(untracked)
    }

    internal fun observeHelpReplyAdoptionPresentationCommitted(
        binding: HelpReplyAdoptionPresentationBinding,
        remainsCurrent: () -> Boolean
    ) {
        if (binding.committed || binding.terminal) return
        val lifecycle = binding.lifecycle
        val fence = HelpReplyPresentationCommitFence(binding, lifecycle.sequence)
        enqueueHelpReplyAdoptionObservation { release ->
            lifecycle.reporter.observePresentationCommitted(fence) {
                // committed is set even when the lifecycle has moved on. The impression is
                // scheduled only while it is still current.
                binding.committed = true
                if (activeHelpReplyAdoptionLifecycle === lifecycle && remainsCurrent()) {
                    scheduleHelpReplyAdoptionImpression(binding, remainsCurrent)
                }
            }
            // The queue is released as soon as the commit observation is registered, not when the
            // commit is reported. Later observations are therefore not held up until the
            // presentation commits.
            release()
        }
    }

    internal fun prepareHelpReplyFinalPresentation(
        lifecycle: HelpReplyAdoptionLifecycle,
        candidates: List<HelpReplyAdoptionCandidate>,
        completion: (PreparedHelpReplyFinalPresentation) -> Unit
    ) {
        if (
            activeHelpReplyAdoptionLifecycle !== lifecycle ||
            !helpReplySequence.isCurrent(lifecycle.sequence) ||
            lifecycle.frozen
        ) {
            // Every path returns Untracked. Only the reporter callback publishes the final
            // presentation, and only if the sequence captured in the fence is still current.
            completion(PreparedHelpReplyFinalPresentation.Untracked)
            return
        }
        if (lifecycle.notExpected) {
            completion(PreparedHelpReplyFinalPresentation.Untracked)
            return
        }
        val fence = HelpReplyPresentationFence(lifecycle, lifecycle.sequence, candidates, false)
        helpReplyProductEffectDepth++
        try {
            enqueueHelpReplyAdoptionObservation { release ->
                lifecycle.reporter.prepare(
                    fence,
                    { reporter -> reporter.prepareFinalPresentation(candidates) },
                    { presentation ->
                        if (
                            activeHelpReplyAdoptionLifecycle === lifecycle &&
                            helpReplySequence.isCurrent(fence.sequence)
                        ) {
                            lifecycle.reporter.finalPresentationPrepared(presentation, candidates)
                        }
                        release()
                    }
                )
            }
            completion(PreparedHelpReplyFinalPresentation.Untracked)
        } finally {
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    internal fun discardLateHelpReplyFinalAfterPreviewAction(
        lifecycle: HelpReplyAdoptionLifecycle,
        candidates: List<HelpReplyAdoptionCandidate>,
        completion: (Boolean) -> Unit
    ) {
        // A false result means the lifecycle is not an active, open, frozen one. A true result
        // with nothing prepared means there is nothing to discard.
        if (
            activeHelpReplyAdoptionLifecycle !== lifecycle ||
            lifecycle.closed ||
            !lifecycle.frozen
        ) {
            completion(false)
            return
        }
        if (lifecycle.finalPresentation != null || lifecycle.notExpected) {
            completion(true)
            return
        }
        val generation = lifecycle.generation ?: run {
            completion(true)
            return
        }
        val fence = HelpReplyPresentationFence(lifecycle, lifecycle.sequence, candidates, true)
        // Unlike the other prepare calls, this one is neither queued nor counted in the product
        // effect depth.
        lifecycle.reporter.prepare(
            fence,
            { reporter -> reporter.prepareFinalPresentation(generation, candidates) },
            { prepared ->
                if (
                    activeHelpReplyAdoptionLifecycle === lifecycle &&
                    helpReplySequence.isCurrent(fence.sequence)
                ) {
                    generation.discard(prepared)
                    completion(true)
                } else {
                    completion(false)
                }
            }
        )
    }

    internal fun impressHelpReplyAdoptionPresentation(binding: HelpReplyAdoptionPresentationBinding) {
        // An impression requires a committed, unfrozen, non-terminal binding, and it is reported
        // at most once.
        if (binding.terminal || binding.lifecycle.frozen || !binding.committed || binding.impressed) return
        binding.impressed = true
        binding.lifecycle.reporter.presentationImpressed(binding.lease)
    }

    internal fun scheduleHelpReplyAdoptionImpression(
        binding: HelpReplyAdoptionPresentationBinding,
        remainsPresented: () -> Boolean
    ) {
        if (binding.impressionScheduled || binding.impressed || binding.terminal) return
        binding.impressionScheduled = true
        // The impression is deferred to the main looper, and every condition is checked again when
        // it runs. The flag is cleared first so that a skipped run can be scheduled again.
        mainHandler.post {
            binding.impressionScheduled = false
            if (
                activeHelpReplyAdoptionLifecycle !== binding.lifecycle ||
                binding.lifecycle.closed ||
                !remainsPresented()
            ) {
                return@post
            }
            impressHelpReplyAdoptionPresentation(binding)
        }
    }

    private fun prepareHelpReplyCandidateInsert(
        binding: HelpReplyAdoptionPresentationBinding?,
        candidate: HelpReplyAdoptionCandidate,
        insertedText: String,
        productContent: ProductContentSnapshot?,
        completion: (PreparedHelpReplyCandidateInsert) -> Unit
    ) {
        val prepared = PreparedHelpReplyCandidateInsert.Untracked(binding)
        if (binding == null) {
            completion(prepared)
            return
        }
        // Only one candidate insert per binding may be in flight, and only after the binding has
        // been impressed.
        if (
            binding.terminal ||
            binding.candidateInsertClaimed ||
            !binding.impressed
        ) {
            completion(prepared)
            return
        }
        binding.candidateInsertClaimed = true
        val fence = HelpReplyCandidateInsertFence(binding, candidate, insertedText)
        val lease = binding.lease
        helpReplyProductEffectDepth++
        try {
            enqueueHelpReplyAdoptionObservation { release ->
                binding.lifecycle.reporter.prepare(
                    fence,
                    { reporter -> reporter.prepareCandidateInsert(lease, candidate, insertedText, productContent) },
                    { insertLease ->
                        prepared.lease = insertLease
                        settlePendingHelpReplyCandidateInsert(prepared)
                        release()
                    }
                )
            }
            completion(prepared)
        } finally {
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    internal fun settlePendingHelpReplyCandidateInsert(observation: PreparedHelpReplyCandidateInsert.Untracked) {
        val lease = observation.lease ?: return
        val resolution = observation.resolution ?: return
        if (observation.settlementScheduled) return
        observation.settlementScheduled = true
        observation.binding?.lifecycle?.reporter?.settleCandidateInsert(lease, resolution)
        val presentation = observation.binding ?: return
        // A rejected insert frees the claim so another candidate insert can be tried on this
        // binding. Any other resolution ends the binding for good.
        if (resolution == HelpReplyAdoptionInsertResolution.Rejected) {
            presentation.candidateInsertClaimed = false
            return
        }
        presentation.terminal = true
        // Only an applied insert clears the active presentation. Other non-rejected results just
        // make the binding terminal.
        if (
            resolution == HelpReplyAdoptionInsertResolution.Applied &&
            activeHelpReplyAdoptionPresentation === presentation
        ) {
            activeHelpReplyAdoptionPresentation = null
        }
    }

    internal fun settleHelpReplyCandidateInsert(
        prepared: PreparedHelpReplyCandidateInsert,
        resolution: HelpReplyAdoptionInsertResolution
    ) {
        val untracked = prepared as PreparedHelpReplyCandidateInsert.Untracked
        if (untracked.resolution == null) {
            untracked.resolution = resolution
        }
        settlePendingHelpReplyCandidateInsert(untracked)
    }

    private fun freezeActiveHelpReplyPreview(action: HelpReplyAdoptionPreviewAction) {
        // The streaming content lifecycle is frozen even when one of the early returns below skips
        // the adoption freeze.
        helpReplyStreamingState?.productContentLifecycle?.freeze()
        val lifecycle = activeHelpReplyAdoptionLifecycle ?: return
        if (lifecycle.closed || lifecycle.finalPresentation != null) return
        val lastAppliedPreview = lifecycle.lastAppliedPreview ?: return
        if (lifecycle.frozen) return
        val generation = lifecycle.generation
        // frozen is set before the reporter work is queued, so checks that run in the meantime
        // already treat the preview as frozen. With no generation, the lifecycle is only marked
        // frozen.
        lifecycle.frozen = true
        if (generation != null) {
            val fence = HelpReplyFreezeFence(lifecycle, lifecycle.sequence, lastAppliedPreview, action)
            enqueueHelpReplyAdoptionObservation { release ->
                lifecycle.reporter.prepare(
                    fence,
                    { reporter -> reporter.freezePreview(generation, lastAppliedPreview, action) },
                    {
                        if (activeHelpReplyAdoptionLifecycle === lifecycle) {
                            activeHelpReplyAdoptionPresentation = null
                        }
                        release()
                    }
                )
            }
        }
    }

    private fun retireFrozenHelpReplyPreviewBeforeHostAction(action: HelpReplyAdoptionPreviewAction) {
        val lifecycle = activeHelpReplyAdoptionLifecycle ?: return
        if (lifecycle.finalPresentation != null || lifecycle.lastAppliedPreview == null) return
        freezeActiveHelpReplyPreview(action)
        // If claim returns null, the sequence and the UI and streaming state stay as they are.
        // Only the freeze above has happened.
        val token = helpReplySequence.claim(lifecycle.sequence) ?: return
        lifecycle.sequence = token
        // Authority is withdrawn before the state is reset, and released only after the reset.
        val withdrawnAuthority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        releaseWithdrawnHelpReplyGenerationAuthority(withdrawnAuthority)
    }

    internal fun onEnter(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        localHelpReplyRequestPending = false
        // Advancing the sequence makes isCurrent fail for callbacks still in flight, so their
        // results are dropped.
        helpReplySequence.advance()
        val withdrawnAuthority = withdrawActiveHelpReplyGenerationAuthority()
        setHelpReplyClipboardListenerEnabled(true)
        val selection: HelpReplyImageSelectionState = helpReplyImageSourceController.selection()
        // This is captured before seedOnboardingHelpReplySource is reset further down.
        val seedOnboardingSource = seedOnboardingHelpReplySource
        val source = if (selection.images.isEmpty() && seedOnboardingSource) {
            appOwnedHelpReplySource() ?: ""
        } else {
            ""
        }
        setHelpReplyTextSourceState(HelpReplyTextSourceState.fromLegacyText(source))
        // A blank app-owned source does not count as onboarding, so the attempt id is cleared.
        val sourceIsOnboarding = seedOnboardingSource && !source.isBlank()
        helpReplySourceIsOnboarding = sourceIsOnboarding
        if (!sourceIsOnboarding) {
            onboardingHelpReplyAttemptId = null
        }
        if (sourceIsOnboarding) {
            markOnboardingHelpReplyPastedIfNeeded()
        }
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        helpReplyOnboardingSpotlightDismissed = false
        seedOnboardingHelpReplySource = false
        // The clipboard fills the source only when neither an image nor text is present.
        if (selection.images.isEmpty() && currentHelpReplyTextSourceState().isEmpty()) {
            autoUpdateHelpReplySourceFromClipboard(false)
        }
        helpReplyImageSourceController.resumePendingUploads()
        refreshHelpReplyTemplatesOnEntry()
        // The withdrawn authority is released only when the caller runs the returned closure,
        // after entry setup is complete.
        return { releaseWithdrawnHelpReplyGenerationAuthority(withdrawnAuthority) }
    }

    internal fun onExit(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        // Unlike entry, exit also invalidates pending template refreshes.
        helpReplyTemplateRefreshSequence.advance()
        helpReplySequence.advance()
        val withdrawnAuthority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyImageSourceController.clear()
        setHelpReplyTextSourceState(HelpReplyTextSourceState())
        helpReplySourceIsOnboarding = false
        localHelpReplyRequestPending = false
        onboardingHelpReplyAttemptId = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        helpReplyOnboardingSpotlightDismissed = false
        setHelpReplyClipboardListenerEnabled(false)
        // The lifecycle is closed last, after all entry state has been cleared.
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.Dismissed)
        return { releaseWithdrawnHelpReplyGenerationAuthority(withdrawnAuthority) }
    }

}
