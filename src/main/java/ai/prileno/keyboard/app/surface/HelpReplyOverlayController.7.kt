package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingFinalPlan
import ai.prileno.keyboard.app.HelpReplyStreamingFinalStatus
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.productaction.FinalReconciliation
import ai.prileno.keyboard.app.productaction.ProductContentLifecycle
import ai.prileno.keyboard.app.productaction.ProductContentPhase
import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.productaction.ProductContentRegistry
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.core.HelpReplyCandidate
import ai.prileno.keyboard.core.HelpReplyDelta
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.OnboardingFixtureHelpReply
import ai.prileno.keyboard.core.PresetReplyTypewriterPlan
import android.os.Handler
import android.os.Looper

/**
 * Drives the help reply overlay: it replays local reply frames, tracks product content through
 * preview and final revisions in a registry, and reports phase promotions to adoption observers.
 */
class HelpReplyOverlayController internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val productContentRegistry = ProductContentRegistry()
    private val adoptionActionObserver = AndroidAdoptionObserver()
    private var helpReplyUiState: HelpReplyGenerationUiState? = null
    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var finalHelpReplyProductContent: ProductContentLifecycle? = null
    private var finalHelpReplyProductSnapshot: ProductContentSnapshot? = null
    private var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
    private var lastHelpReplyProductPhasePromotion: ProductPhasePromotion? = null
    private var lastPublishedHelpReplyProductPromotionId: String? = null

    private fun playOnboardingFixtureHelpReply(startFrame: HelpReplyStartFrame, listener: HelpReplyStreamListener) {
        // The request id comes from the idempotency key, so replaying the same start frame reuses
        // it. Delta and Final share one fixed candidate id so the streamed text and the final
        // candidate match.
        val requestId = "onboarding-fixture-${startFrame.idempotencyKey}"
        val candidateId = "onboarding-fixture-candidate"
        val finalText = OnboardingFixtureHelpReply.reply(startFrame.templateId)
        val frames = buildList {
            add(HelpReplyServerFrame.Ready(requestId, startFrame.templateId, 1, null, "onboarding_fixture"))
            OnboardingFixtureHelpReply.typewriterChunks(finalText).forEach { chunk ->
                add(HelpReplyServerFrame.Delta(listOf(HelpReplyDelta(candidateId, chunk))))
            }
            add(HelpReplyServerFrame.Final(requestId, listOf(HelpReplyCandidate(candidateId, finalText)), candidateId))
        }
        playLocalHelpReplyFrames(frames, listener)
    }

    /**
     * Each frame is posted at the cumulative reveal offset of all graphemes emitted so far, its
     * own included. Chunks of 3 and 2 graphemes give offsets for 0, 3, 5 and 5 units. Non-delta
     * frames add 0, so Final shares the last delta's offset and relies on same-time posts running
     * in posting order.
     */
    private fun playLocalHelpReplyFrames(frames: List<HelpReplyServerFrame>, listener: HelpReplyStreamListener) {
        var emittedUnits = 0
        frames.forEach { frame ->
            val units = if (frame is HelpReplyServerFrame.Delta) {
                // Units are grapheme counts, not UTF-16 chars, so a multi-char emoji counts as one
                // unit of reveal delay.
                frame.deltas.sumOf { delta -> PresetReplyTypewriterPlan.graphemeCount(delta.contentDelta) }
            } else {
                0
            }
            emittedUnits += units
            mainHandler.postDelayed(
                { listener.onFrame(frame) },
                PresetReplyTypewriterPlan.revealOffsetMillis(emittedUnits)
            )
        }
    }
    private fun newHelpReplyFinalProductContent(): ProductContentSnapshot =
        ProductContentSnapshot(
            content = ProductContentReference(
                contentId = "android-help-content-${java.util.UUID.randomUUID()}",
                revisionId = "android-help-final-${java.util.UUID.randomUUID()}",
                phase = ProductContentPhase.Final
            ),
            lifecycleRevision = 1L
        )

    /**
     * Clearing the last published promotion id lets the next promotion be reported even if its id
     * repeats an earlier one.
     */
    private fun publishHelpReplyFinalProductContent(snapshot: ProductContentSnapshot) {
        finalHelpReplyProductContent = null
        finalHelpReplyProductSnapshot = productContentRegistry.publish(snapshot.content, snapshot.lifecycleRevision, snapshot.promotionId)
        lastHelpReplyProductPhasePromotion = null
        lastPublishedHelpReplyProductPromotionId = null
    }

    /**
     * Preview creation and final reconciliation both build this string, so the two always agree
     * for the same punctuation mode. A null mode becomes "default".
     */
    private fun helpReplyProductFormatterVersion(punctuationMode: String?): String =
        "help-reply-stream-v1:${punctuationMode ?: "default"}"

    private fun prepareHelpReplyProductPreview(
        previousState: HelpReplyStreamingInsertionState,
        nextState: HelpReplyStreamingInsertionState,
        candidateId: String
    ): PreparedHelpReplyProductPreview? {
        val generationId = previousState.productGenerationId ?: return null
        val revisionId = "android-help-preview-${java.util.UUID.randomUUID()}"
        val existing = previousState.productContentLifecycle
        // The first preview creates the lifecycle. Later previews keep its contentId and get a
        // fresh revision id.
        val stagedLifecycle = existing ?: ProductContentLifecycle.preview(
            content = ProductContentReference(
                contentId = "android-help-content-${java.util.UUID.randomUUID()}",
                revisionId = revisionId,
                phase = ProductContentPhase.Preview
            ),
            productGenerationId = generationId,
            candidateId = candidateId,
            formatterVersion = helpReplyProductFormatterVersion(previousState.punctuationMode),
            inFlightPublicRequestId = generationId,
            appliedText = nextState.committedText
        )
        return PreparedHelpReplyProductPreview(
            lifecycle = stagedLifecycle,
            content = existing?.let { ProductContentReference(it.content.contentId, revisionId, ProductContentPhase.Preview) } ?: stagedLifecycle.content,
            lifecycleRevision = existing?.let { Math.addExact(it.productLifecycleRevision, 1L) } ?: stagedLifecycle.productLifecycleRevision,
            candidateId = candidateId,
            generationId = generationId,
            appliedText = nextState.committedText,
            requiresCommit = existing != null,
            previousRevisionId = existing?.content?.revisionId,
            previousVisibleUnits = existing?.let { previousState.committedText.length }
        )
    }

    private fun commitHelpReplyProductPreview(prepared: PreparedHelpReplyProductPreview?): ProductContentLifecycle? {
        // The message lambda's return leaves the function, so a null prepared value returns null
        // instead of throwing.
        requireNotNull(prepared) { return null }
        // A newly staged lifecycle already holds appliedText. Only an existing one must be
        // advanced to the new revision.
        if (prepared.requiresCommit) {
            prepared.lifecycle.advancePreview(
                candidateId = prepared.candidateId,
                requestId = prepared.generationId,
                revisionId = prepared.content.revisionId,
                appliedText = prepared.appliedText
            )
        }
        productContentRegistry.publish(prepared.lifecycle)
        return prepared.lifecycle
    }

    /**
     * Unlike the preview prepare, this has side effects: when reconciliation yields a promotion,
     * it is recorded and published immediately. A Mismatch returns null, and no product content is
     * tracked for this final.
     */
    private fun prepareHelpReplyProductFinal(
        streamingState: HelpReplyStreamingInsertionState,
        candidateId: String,
        finalPlan: HelpReplyStreamingFinalPlan
    ): PreparedHelpReplyProductFinal? {
        val generationId = streamingState.productGenerationId ?: return null
        val existingLifecycle = streamingState.productContentLifecycle
        val stagedLifecycle = existingLifecycle ?: ProductContentLifecycle.preview(
            content = ProductContentReference(
                "android-help-content-${java.util.UUID.randomUUID()}",
                "android-help-preview-${java.util.UUID.randomUUID()}"
            ),
            productGenerationId = generationId,
            candidateId = candidateId,
            formatterVersion = helpReplyProductFormatterVersion(streamingState.punctuationMode),
            inFlightPublicRequestId = generationId,
            appliedText = streamingState.committedText
        )
        val finalRevisionId = "android-help-final-${java.util.UUID.randomUUID()}"
        val previousRevisionId = existingLifecycle?.content?.revisionId
        val previousVisibleUnits = existingLifecycle?.let { streamingState.committedText.length }
        val result = stagedLifecycle.reconcileFinal(
            productGenerationId = generationId,
            candidateId = candidateId,
            canonicalFormatterVersion = helpReplyProductFormatterVersion(streamingState.punctuationMode),
            reservedRequestId = generationId,
            revisionId = finalRevisionId,
            canonicalText = finalPlan.reconciledFinalText
        )
        if (result.reconciliation is FinalReconciliation.Mismatch) {
            return null
        }
        result.promotion?.let {
            finalHelpReplyProductContent = stagedLifecycle
            lastHelpReplyProductPhasePromotion = it
            productContentRegistry.publish(stagedLifecycle, it.promotionId)
        }
        // Without a promotion yet, the final reference and revision are computed ahead: same
        // contentId, the new final revision id, lifecycle revision + 1. Alias capture can then
        // carry them before the appended final is committed.
        val finalContent = result.promotion?.let { stagedLifecycle.content }
            ?: ProductContentReference(stagedLifecycle.content.contentId, finalRevisionId, ProductContentPhase.Final)
        val finalLifecycleRevision = result.promotion?.productLifecycleRevision
            ?: Math.addExact(stagedLifecycle.productLifecycleRevision, 1L)
        return PreparedHelpReplyProductFinal(
            lifecycle = stagedLifecycle,
            result = result,
            finalContent = finalContent,
            finalLifecycleRevision = finalLifecycleRevision,
            previousRevisionId = previousRevisionId,
            previousVisibleUnits = previousVisibleUnits,
            acceptedUnits = finalPlan.reconciledFinalText.length
        )
    }

    private fun commitHelpReplyProductFinalAfterIssued(
        prepared: PreparedHelpReplyProductFinal?,
        adoptionLifecycle: HelpReplyAdoptionLifecycle?
    ) {
        requireNotNull(prepared) { return }
        // Only AppendSuffix still needs a commit here. Other non-mismatch results were settled
        // during prepare.
        if (prepared.result.reconciliation !is FinalReconciliation.AppendSuffix) return
        val committed = prepared.lifecycle.commitAppendedFinal(prepared.result)
        finalHelpReplyProductContent = prepared.lifecycle
        lastHelpReplyProductPhasePromotion = committed.promotion
        productContentRegistry.publish(prepared.lifecycle, committed.promotion.promotionId)
        publishHelpReplyProductPhasePromotion(committed.promotion, adoptionLifecycle)
    }

    private fun publishHelpReplyProductPhasePromotion(
        promotion: ProductPhasePromotion,
        lifecycle: HelpReplyAdoptionLifecycle?
    ) {
        // Promotions are deduplicated by id, so each one invalidates observers and is reported at
        // most once.
        if (lifecycle != null && lifecycle.notExpected) return
        if (lastPublishedHelpReplyProductPromotionId == promotion.promotionId) return
        lastPublishedHelpReplyProductPromotionId = promotion.promotionId
        adoptionActionObserver.invalidateForProductPhasePromotion()
        val reporter = lifecycle?.reporter
            ?: runCatching { adoptionReporter }.getOrNull() ?: return
        enqueueHelpReplyAdoptionObservation { observationDone ->
            runCatching {
                reporter.settle { it.onProductPhasePromotion(promotion) }
            }
            // Runs even when settle throws, because runCatching absorbs the failure, so the
            // observation queue keeps moving.
            observationDone()
        }
    }
    private fun commitHelpReplyFinal(
        candidate: StripContent.HelpReply?,
        claim: HelpReplyTerminalClaim,
        adoptionPresentation: PreparedHelpReplyFinalPresentation?,
        completion: () -> Unit = {}
    ) {
        // Both discard paths and the mutation completion can call done(), and completion must run
        // at most once.
        var completed = false
        fun done() {
            if (completed) return
            completed = true
            completion()
        }

        val tracked = adoptionPresentation as? PreparedHelpReplyFinalPresentation.Tracked
        val adoptionBinding = tracked?.binding

        // Ends any tracked adoption binding, resets UI state to a fresh instance, drops streaming
        // state and re-renders before completing.
        fun discard(reason: HelpReplyAdoptionLifecycleReason, message: String? = null) {
            adoptionBinding?.let {
                it.lifecycle.reporter.discardPresentation(it.lease, reason)
                it.terminal = true
                closeExactHelpReplyAdoptionLifecycle(it.lifecycle, reason)
            }
            helpReplyUiState = HelpReplyGenerationUiState()
            helpReplyStreamingState = null
            renderHelpReplyIfCurrent(claim.authority.hostContext)
            message?.let { showHelpReplyToast(it, true) }
            done()
        }

        if (candidate == null) {
            setOverlayMessage(null)
            setOverlayCandidates(emptyList())
            discard(HelpReplyAdoptionLifecycleReason.EmptyResult, "没有生成可插入内容")
            return
        }
        val streamingState = helpReplyStreamingState ?: run {
            discard(HelpReplyAdoptionLifecycleReason.Failed)
            return
        }
        // A stale claim retires only its own generation and leaves current UI and adoption state
        // untouched.
        if (!acceptsHelpReplyTerminalCompletion(claim)) {
            retireExactStaleHelpReplyGeneration(claim.authority, claim.terminalSequence)
            done()
            return
        }
        // Candidate id order: the final candidate's id, then the id tracked while streaming.
        val candidateId = candidate.candidateId ?: streamingState.candidateId.orEmpty()
        val insertionPlan = HelpReplyStreamingInsertionPlan.complete(streamingState, candidateId, candidate.text)
        // Only CandidateMismatch gets its own reason. Every other non-accepted status is reported
        // as Failed.
        if (insertionPlan.status != HelpReplyStreamingFinalStatus.Accepted) {
            discard(
                if (insertionPlan.status == HelpReplyStreamingFinalStatus.CandidateMismatch) {
                    HelpReplyAdoptionLifecycleReason.CandidateMismatch
                } else {
                    HelpReplyAdoptionLifecycleReason.Failed
                }
            )
            return
        }
        // Whitespace-only text counts as empty and is not inserted.
        if (insertionPlan.committedText.isBlank()) {
            discard(HelpReplyAdoptionLifecycleReason.EmptyResult, "没有生成可插入内容")
            return
        }
        // Prepared before insertion, so a promotion that needs no appended text is already
        // published by now.
        val preparedProductFinal = prepareHelpReplyProductFinal(streamingState, candidateId, insertionPlan)
        val adoptionLifecycle = adoptionBinding?.lifecycle ?: activeHelpReplyAdoptionLifecycle

        fun submitFinalChunk(revisionPresentation: PreparedHelpReplyFinalPresentation?) {
            val revisionTracked = revisionPresentation as? PreparedHelpReplyFinalPresentation.Tracked
            // Prefers the lifecycle bound to the revision presentation over the original binding.
            val finalAdoptionLifecycle = revisionTracked?.binding?.lifecycle ?: adoptionBinding?.lifecycle

            // Runs after the guarded mutation or capture step. It commits any appended final, then
            // marks generation inactive before inserting.
            fun issue(insertResult: HelpReplyInsertionResult?) {
                    commitHelpReplyProductFinalAfterIssued(preparedProductFinal, finalAdoptionLifecycle)
                    helpReplyUiState = HelpReplyGenerationUiState(active = false)
                    helpReplyStreamingState = null
                    renderHelpReplyIfCurrent(claim.authority.hostContext)
                    if (insertResult == null) {
                        // No insertion result still settles adoption as satisfied and clears the
                        // overlay, so the flow ends without a pending lifecycle.
                        finalAdoptionLifecycle?.settleSatisfied("没有可插入的 Help Reply 内容")
                        setOverlayMessage(null)
                        setOverlayCandidates(emptyList())
                        showHelpReplyToast("没有可插入内容", true)
                        done()
                        return
                    }
                    // Alias capture records committedText as candidate, plain and formatted text.
                    // byteCount is its UTF-8 size, so "é" gives 1 unit and 2 bytes.
                    if (!issueMutation(
                            recipe = insertResult.recipe,
                            candidateText = insertResult.expectedSelectedText,
                            claim = claim,
                            insertionResult = insertResult,
                            presentationOwner = HelpReplyAdoptionPresentationOwner.TerminalFinal,
                            preparedPresentation = revisionTracked?.presentation,
                            preparedAdoptionLifecycle = finalAdoptionLifecycle,
                            aliasCapture = { currentClaim, currentInsertion, currentLifecycle, projectedInsertionPoint ->
                                helpReplyAliasCaptureRecipe(
                                    authority = currentClaim.authority,
                                    candidateText = currentInsertion.committedText,
                                    plainSemanticText = currentInsertion.committedText,
                                    formattedText = currentInsertion.committedText,
                                    appliedTransforms = finalAdoptionLifecycle?.beforeThinContext?.appliedTransforms.orEmpty(),
                                    contentPhase = HelpReplyAdoptionContentPhase.Final,
                                    revisionId = currentInsertion.revisionId,
                                    productContentId = preparedProductFinal?.finalContent?.contentId,
                                    productContentRevisionId = preparedProductFinal?.finalContent?.revisionId,
                                    productLifecycleRevision = preparedProductFinal?.finalLifecycleRevision,
                                    beforeCursor = currentInsertion.preparation.beforeCursor,
                                    projectedInsertionPoint = projectedInsertionPoint,
                                    replacementEndInclusive = currentInsertion.replacementEndInclusive,
                                    candidateIndex = currentLifecycle?.candidateIndex ?: candidate.candidateIndex ?: 0,
                                    previousRevisionId = preparedProductFinal?.previousRevisionId,
                                    previousVisibleUnits = preparedProductFinal?.previousVisibleUnits,
                                    currentVisibleUnits = currentInsertion.committedText.length,
                                    acceptedUnits = currentInsertion.committedText.length,
                                    byteCount = currentInsertion.committedText.toByteArray(Charsets.UTF_8).size
                                )
                            },
                            terminalizeUnexpectedAccepted = true,
                            completion = ::done
                        )
                    ) {
                        showHelpReplyToast("没有可插入内容", true)
                    }
            }

            // Text with no explicit recipe goes through the guarded mutation without ambiguity
            // tolerance. Otherwise the mutation capture is prepared first.
            when (explicitTextInsertionRecipe(insertionPlan.textToInsert)) {
                null -> guardedHelpReplyMutation(
                    recipe = null,
                    claim = claim,
                    aliasCapture = null,
                    treatAmbiguousAsInserted = false,
                    completion = ::issue
                )
                else -> if (!prepareHelpReplyMutationCapture(claim, ::issue)) {
                    showHelpReplyToast("没有可插入内容", true)
                }
            }
        }

        // With nothing to insert or no adoption lifecycle, the single-revision step is skipped and
        // the final chunk is submitted untracked.
        if (insertionPlan.textToInsert.isEmpty() || adoptionLifecycle == null) {
            submitFinalChunk(null)
            return
        }
        // Registers a single Final revision with the product reference prepared above, then
        // submits the chunk with the resulting presentation.
        prepareHelpReplySingleRevision(
            lifecycle = adoptionLifecycle,
            contentPhase = HelpReplyAdoptionContentPhase.Final,
            requestId = candidateId,
            candidateIndex = candidate.candidateIndex ?: 0,
            thinExpectedSelectedText = insertionPlan.committedText,
            productFinalContentReference = preparedProductFinal?.finalContent,
            productFinalLifecycleRevision = preparedProductFinal?.finalLifecycleRevision,
            completion = { revisionPresentation -> submitFinalChunk(revisionPresentation) }
        )
    }

}
