/*
 * Builds the ordered event records for one adoption request, from result presentation through
 * insertion and editing to direct or split sends, and keeps the state it needs to reject steps
 * that arrive out of order or twice. Each public step checks its inputs and the current state,
 * then calls event(), which fills the shared envelope fields and takes the next sequence number,
 * and returns the items for the caller to persist. There are two presentation paths: resultShown
 * with insertGeneratedContent, and the token-based lifecycle methods, whose inserts settle in a
 * separate call. Applied or inserted content becomes activeContent, which edits, phase promotions,
 * observed actions and sends all require. Tokens are matched by identity, so only the exact object
 * this tracker returned is accepted.
 */
package ai.prileno.keyboard.core

import java.util.IdentityHashMap
import java.util.UUID

/**
 * Tracks one request's adoption events. Every event goes on one stream whose sequence numbers
 * start at one. Ids come from nextId and timestamps from now, so tests can inject deterministic
 * ones. nextId is called with a kind label ("presentation", "content", "insert", "split-send",
 * "split-segment", "operation-rollback", ...) and each call must yield a fresh id.
 *
 * It records the adoption lifecycle (shown presentations, pending inserts, the content most
 * recently applied) and the direct and split sends of that content, checking that each step's
 * predecessor was recorded. When observedActionProducerCapable is false, the observed-action
 * methods return an empty list before any validation runs.
 */
class AdoptionSessionTracker(
    private val taskType: AdoptionTaskType,
    private val requestId: String,
    private val recordId: String,
    private val originClient: AdoptionOriginClient,
    private val context: AdoptionEventContext,
    initialSurface: AdoptionImeSurface,
    existingInteractionId: String? = null,
    private val observedActionProducerCapable: Boolean = false,
    private val nextId: (String) -> String = { prefix -> "$prefix-${UUID.randomUUID()}" },
    private val now: () -> String = { java.time.Instant.now().toString() },
) {
    // A supplied id must be non-blank and is used as given. When none is supplied, one is drawn
    // here before the stream id, so an injected nextId sees "interaction" and then "stream" as its
    // first two calls.
    val interactionId: String = existingInteractionId?.also { require(it.isNotBlank()) } ?: nextId("interaction")
    val eventStreamId: String = nextId("stream")
    // Only moveWithinIme changes it after construction.
    var currentSurface: AdoptionImeSurface = initialSurface
        private set

    /**
     * This is post-incremented in event(), so events are numbered 1, 2, 3 and so on. Checks that
     * throw before event() is called do not consume a number.
     */
    private var nextSequence = 1L
    // This is the content most recently applied or inserted. It is null until then, and becomes
    // null again after a confirmed direct send, a split finished without retry, or expiry.
    // requireContent throws while it is null.
    private var activeContent: ContentState? = null
    // Set when the first preview revision creates a host-input presentation. Later revisions look
    // it up here so they reuse that presentation.
    private var previewPresentationId: String? = null
    private var finalPresentationId: String? = null
    // Set only by resultShown, which replaces it on each call. insertGeneratedContent requires it
    // and takes candidates and the host-input content id from it. It is separate from
    // lifecyclePresentations.
    private var presentation: PresentationState? = null
    // Set once the producer-capability event has been built, so that event appears at most once
    // per tracker.
    private var observedProducerCapability = false
    // Lifecycle presentation states keyed by presentation id, in insertion order. Entries are
    // never removed, so terminal presentations stay and keep rejecting further steps.
    private val lifecyclePresentations = LinkedHashMap<String, LifecyclePresentationState>()
    // Pending and settled lifecycle inserts keyed by insert operation id. settleLifecycleInsertion
    // looks them up here.
    private val lifecycleInsertions = LinkedHashMap<String, LifecycleInsertState>()
    // These three sets record direct-send operation ids by stage. A dispatch needs the id to be
    // absent from the aborted set, an abort needs it absent from the dispatched set, and a
    // verification needs it present in the dispatched set. They live on the tracker rather than on
    // the content, so they outlast a change of activeContent.
    private val dispatchedDirectOperations = mutableSetOf<String>()
    private val abortedDirectOperations = mutableSetOf<String>()
    private val verifiedDirectOperations = mutableSetOf<String>()
    // Observed-action keys already emitted. observeDirectAction and observeSplitAction both return
    // an empty list for a key found here. Keys include the role, and direct and split roles
    // differ, so a direct key never matches a split one.
    private val observedDirectActions = mutableSetOf<ObservedActionKey>()
    // Keys of observed split Returns whose verification has already been emitted. This set is
    // separate from the action keys, so the same Return can be recorded once as an action and once
    // as a verification.
    private val observedSplitVerifications = mutableSetOf<ObservedActionKey>()
    // Observed promotions already applied. An identical promotion seen again returns an empty
    // list.
    private val observedPhasePromotions = mutableSetOf<ObservedPhasePromotionKey>()
    // These sets hold split-segment operation ids by stage; the finished set holds split send
    // operation ids. A segment enters the failed set only when it is verified as Failed, and
    // prepareOperationRollback accepts only such segments.
    private val dispatchedSplitOperations = mutableSetOf<String>()
    private val verifiedSplitOperations = mutableSetOf<String>()
    private val failedSplitOperations = mutableSetOf<String>()
    private val finishedSplitOperations = mutableSetOf<String>()
    // Maps each unresolved rollback token to the content it was prepared on. IdentityHashMap
    // compares keys by reference, so a different token object with equal fields is not found.
    // Resolving a rollback removes its entry.
    private val operationRollbackStates =
        IdentityHashMap<AdoptionOperationRollbackToken, ContentState>()

    // Runs after interactionId and eventStreamId have been set, so a blank requestId or recordId
    // fails only after nextId has been called for them.
    init {
        require(requestId.isNotBlank())
        require(recordId.isNotBlank())
    }

    fun moveWithinIme(surface: AdoptionImeSurface) {
        currentSurface = surface
    }

    // Rebuilds a committed, final candidate-panel presentation from a resume record without
    // emitting any event. The check fails if the id is already present. impressed is left false,
    // so presentationImpressed can still be called, and a candidate selection has to wait until it
    // has been, because prepareLifecycleInsertion requires an impression for selection.
    private fun restoreCommittedOpeningPresentation(
        token: AdoptionLifecyclePresentationToken,
        candidates: List<AdoptionCandidate>,
    ) {
        check(
            lifecyclePresentations.put(
                token.presentationId,
                LifecyclePresentationState(
                    token = token,
                    resultCount = candidates.size,
                    presentationKind = AdoptionPresentationKind.CandidatePanel,
                    candidates = candidates.associateBy { it.candidateId },
                    hostInputContentInstanceId = null,
                    phase = AdoptionContentPhase.Final,
                    finalReceived = true,
                    committed = true,
                    terminal = false,
                ),
            ) == null,
        )
        finalPresentationId = token.presentationId
    }

    // Records one automatic-generation insert into a host-input preview. The first call creates
    // the preview with a single result and finalReceived false, so no final-received event is
    // emitted. Later calls reuse that preview and require the same Preview phase, the same
    // candidate and, when given, the same content instance id. The product identity must be given
    // as all three fields or none. The content becomes active only when the returned insert is
    // settled as Applied.
    fun preparePreviewRevision(
        candidate: AdoptionCandidate,
        revision: Long,
        sourceText: String,
        generatedTextFingerprint: String,
        productContentInstanceId: String? = null,
        productContentRevisionId: String? = null,
        productLifecycleRevision: Long? = null,
    ): AdoptionPreparedLifecycleInsert {
        require(revision >= 1)
        requireCanonicalProductIdentity(
            productContentInstanceId,
            productContentRevisionId,
            productLifecycleRevision,
        )
        // Reuse the open preview presentation when there is one; otherwise start a new host-input preview.
        val existing = previewPresentationId?.let { lifecyclePresentations[it] }
        val state = if (existing == null) {
            // The new presentation is bound to the given product content id, or else to the active
            // content's id, which may be null.
            val prepared = newLifecyclePresentation(
                resultCount = 1,
                presentationKind = AdoptionPresentationKind.HostInput,
                candidates = listOf(candidate),
                phase = AdoptionContentPhase.Preview,
                finalReceived = false,
                hostInputContentInstanceId = productContentInstanceId,
            )
            previewPresentationId = prepared.token.presentationId
            // This lookup always succeeds, because newLifecyclePresentation has just stored the
            // state under this id.
            lifecyclePresentations.getValue(prepared.token.presentationId)
        } else {
            require(existing.phase == AdoptionContentPhase.Preview)
            // The candidate must be the one the preview was created with, matched by id and by
            // index.
            require(existing.candidates[candidate.candidateId]?.candidateIndex == candidate.candidateIndex)
            require(productContentInstanceId == null ||
                existing.hostInputContentInstanceId == productContentInstanceId)
            existing
        }
        // A null candidateId means no CandidateSelected event and no impression requirement for
        // this insert.
        return prepareLifecycleInsertion(
            state.token,
            sourceText,
            generatedTextFingerprint,
            AdoptionInsertTrigger.AutomaticGeneration,
            null,
            emptyMap(),
            productContentInstanceId,
            productContentRevisionId,
            productLifecycleRevision,
        )
    }

    // Creates a Final-phase presentation and returns only its ResultFinalReceived event.
    // Committing and impressing it are separate later calls. A HostInput kind is bound to the
    // active content's id, if there is one.
    fun receiveFinalResult(
        resultCount: Int,
        presentationKind: AdoptionPresentationKind,
        candidates: List<AdoptionCandidate> = emptyList(),
    ): AdoptionPreparedLifecyclePresentation {
        return newLifecyclePresentation(
            resultCount = resultCount,
            presentationKind = presentationKind,
            candidates = candidates,
            phase = AdoptionContentPhase.Final,
            finalReceived = true,
            hostInputContentInstanceId = null,
        ).also { finalPresentationId = it.token.presentationId }
    }

    // Validates the roster, draws a presentation id and stores an uncommitted state. For a
    // HostInput kind the bound content id is the given one or else the active content's id, and it
    // may stay null until an insert binds it. Other kinds must not be given one. Only a
    // finalReceived presentation adds an event, so a preview returns an empty item list.
    private fun newLifecyclePresentation(
        resultCount: Int,
        presentationKind: AdoptionPresentationKind,
        candidates: List<AdoptionCandidate>,
        phase: AdoptionContentPhase,
        finalReceived: Boolean,
        hostInputContentInstanceId: String? = null,
    ): AdoptionPreparedLifecyclePresentation {
        validatePresentation(resultCount, candidates)
        val token = AdoptionLifecyclePresentationToken(nextId("presentation"))
        val boundProductContentInstanceId =
            if (presentationKind == AdoptionPresentationKind.HostInput) {
                hostInputContentInstanceId ?: activeContent?.contentInstanceId
            } else {
                require(hostInputContentInstanceId == null)
                null
            }
        val state = LifecyclePresentationState(
            token = token,
            resultCount = resultCount,
            presentationKind = presentationKind,
            candidates = candidates.associateBy { it.candidateId },
            hostInputContentInstanceId = boundProductContentInstanceId,
            phase = phase,
            finalReceived = finalReceived,
        )
        // Fails if nextId returned a presentation id that is already stored.
        check(lifecyclePresentations.put(token.presentationId, state) == null)
        return AdoptionPreparedLifecyclePresentation(
            token = token,
            items = buildList {
                if (finalReceived) {
                    add(
                        event(
                            AdoptionEventName.ResultFinalReceived,
                            attributes = mapOf("resultCount" to adoptionInteger(resultCount)),
                        ),
                    )
                }
            },
        )
    }

    // Commits a presentation once. A presentation that is already committed or terminal throws.
    // The event carries the presentation kind and result count, and for host input the bound
    // content id, which may still be null.
    fun presentationCommitted(token: AdoptionLifecyclePresentationToken): AdoptionBatchItem {
        val state = requireLifecyclePresentation(token)
        check(!state.committed) { "presentation already committed" }
        check(!state.terminal) { "presentation is terminal" }
        state.committed = true
        return event(
            AdoptionEventName.ResultPresentationCommitted,
            presentationId = token.presentationId,
            contentInstanceId = state.hostInputContentInstanceId,
            attributes = mapOf(
                "presentationKind" to adoptionText(state.presentationKind.wireValue),
                "resultCount" to adoptionInteger(state.resultCount),
            ),
        )
    }

    // Must follow presentationCommitted, and runs at most once. It first returns a preview or
    // final impression event. A final candidate panel then adds one impression per candidate in
    // ascending candidateIndex. Any final presentation may add the one-time capability event at
    // the end. Example: a final panel with three candidates gives four items, or five on a capable
    // tracker that has not emitted the capability event yet.
    fun presentationImpressed(token: AdoptionLifecyclePresentationToken): List<AdoptionBatchItem> {
        val state = requireLifecyclePresentation(token)
        require(state.committed) { "presentation must be committed before impression" }
        check(!state.terminal) { "presentation is terminal" }
        check(!state.impressed) { "presentation already impressed" }
        state.impressed = true
        return buildList {
            add(
                event(
                    if (state.phase == AdoptionContentPhase.Preview)
                        AdoptionEventName.ResultPreviewImpression
                    else
                        AdoptionEventName.ResultImpression,
                    presentationId = token.presentationId,
                    contentInstanceId = state.hostInputContentInstanceId,
                    contentPhase = if (state.phase == AdoptionContentPhase.Preview) {
                        AdoptionContentPhase.Preview
                    } else {
                        null
                    },
                    attributes = buildMap {
                        put("presentationKind", adoptionText(state.presentationKind.wireValue))
                        put("resultCount", adoptionInteger(state.resultCount))
                        if (state.phase == AdoptionContentPhase.Preview) {
                            // Only preview impressions carry this actionability attribute and the
                            // Preview content phase; final impressions leave the phase null.
                            put("previewActionability", adoptionText("actionable_host_input"))
                        }
                    },
                ),
            )
            if (
                state.phase == AdoptionContentPhase.Final &&
                state.presentationKind == AdoptionPresentationKind.CandidatePanel
            ) {
                // The candidate map keeps the roster's id order, so sorting by index is what fixes
                // the event order.
                state.candidates.values
                    .sortedBy { it.candidateIndex }
                    .forEach { candidate ->
                        add(
                            event(
                                AdoptionEventName.CandidateImpression,
                                presentationId = token.presentationId,
                                candidate = candidate,
                                attributes = candidate.candidateStyle?.let {
                                    mapOf("candidateStyle" to adoptionText(it))
                                }.orEmpty(),
                            ),
                        )
                    }
            }
            if (state.phase == AdoptionContentPhase.Final) {
                observeObservedActionProducerCapability()?.let(::add)
            }
        }
    }


    // Registers a pending insert and returns its events without changing activeContent. The
    // content becomes active only when settleLifecycleInsertion reports Applied. Candidate
    // triggers need a candidate that was shown in this presentation, and the presentation must
    // have been impressed. The fingerprint must start with the "hmac:v1:" prefix, and the source
    // text must not be empty.
    fun prepareLifecycleInsertion(
        presentation: AdoptionLifecyclePresentationToken,
        sourceText: String,
        generatedTextFingerprint: String,
        trigger: AdoptionInsertTrigger,
        candidateId: String? = null,
        attributes: Map<String, AdoptionAttributeValue> = emptyMap(),
        productContentInstanceId: String? = null,
        productContentRevisionId: String? = null,
        productLifecycleRevision: Long? = null,
    ): AdoptionPreparedLifecycleInsert {
        require(sourceText.isNotEmpty())
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        requireCanonicalProductIdentity(
            productContentInstanceId,
            productContentRevisionId,
            productLifecycleRevision,
        )
        val state = requireLifecyclePresentation(presentation)
        check(!state.terminal) { "presentation is terminal" }
        val candidate = candidateId?.let {
            // A candidate id that is not in this presentation's roster throws even for triggers
            // that do not need a candidate.
            state.candidates[it] ?: throw IllegalStateException("candidate was not shown in this presentation")
        }
        if (
            trigger == AdoptionInsertTrigger.CandidateSelection ||
            trigger == AdoptionInsertTrigger.CandidateReplacement
        ) {
            require(candidate != null)
            require(state.impressed) { "candidate must be impressed before selection" }
        }
        // Automatic generation uses the caller's product id first, then the presentation's bound
        // host-input id, and only then draws a new id. Other triggers skip the presentation's id.
        // Example: a host-input preview bound to c1 gets c1 again for each automatic revision, so
        // all revisions share one content instance.
        val contentId = when (trigger) {
            AdoptionInsertTrigger.AutomaticGeneration ->
                productContentInstanceId ?: state.hostInputContentInstanceId ?: nextId("content")

            else -> productContentInstanceId ?: nextId("content")
        }
        // A host-input presentation stays bound to a single content instance.
        if (state.presentationKind == AdoptionPresentationKind.HostInput) {
            // An unbound host-input presentation is bound here on the first insert. Any later
            // insert must resolve to the same id, so a candidate-triggered insert, which draws a
            // fresh id, fails unless the caller passes the bound id as productContentInstanceId.
            require(state.hostInputContentInstanceId == null || state.hostInputContentInstanceId == contentId)
            state.hostInputContentInstanceId = contentId
        }
        val insert = AdoptionLifecycleInsertToken(nextId("insert"))
        val insertState = LifecycleInsertState(
            token = insert,
            presentation = state.token,
            candidate = candidate,
            contentInstanceId = contentId,
            contentRevisionId = productContentRevisionId ?: contentId,
            productLifecycleRevision = productLifecycleRevision ?: 1,
            replacedContentInstanceId = activeContent?.contentInstanceId,
            sourceText = sourceText,
            generatedTextFingerprint = generatedTextFingerprint,
            trigger = trigger,
            phase = state.phase,
        )
        // Fails if nextId repeats an insert operation id.
        check(lifecycleInsertions.put(insert.operationId, insertState) == null)
        val events = buildList {
            if (candidate != null) {
                add(
                    event(
                        name = AdoptionEventName.CandidateSelected,
                        presentationId = state.token.presentationId,
                        candidate = candidate,
                        contentInstanceId = contentId,
                        replacedContentInstanceId = insertState.replacedContentInstanceId,
                        contentPhase = state.phase,
                        attributes = candidate.candidateStyle?.let { mapOf("candidateStyle" to adoptionText(it)) }
                            .orEmpty(),
                    )
                )
            }
            add(
                event(
                    name = AdoptionEventName.TextInsertRequested,
                    presentationId = state.token.presentationId,
                    candidate = candidate,
                    contentInstanceId = contentId,
                    replacedContentInstanceId = insertState.replacedContentInstanceId,
                    operationId = insert.operationId,
                    contentPhase = state.phase,
                    attributes = mapOf("trigger" to adoptionText(trigger.wireValue)) + attributes,
                )
            )
        }
        return AdoptionPreparedLifecycleInsert(
            token = insert,
            presentation = state.token,
            items = events,
        )
    }

    // Settles a pending insert exactly once. Applied needs an observation scope other than None
    // and no reason code; it makes the insert's content the active content as a new ContentState,
    // with no edit, no pending sends and empty bookkeeping. Every other resolution needs a
    // non-blank reason code and leaves activeContent unchanged. The event name comes from the
    // resolution.
    fun settleLifecycleInsertion(
        token: AdoptionLifecycleInsertToken,
        resolution: AdoptionLifecycleInsertResolution,
        observationScope: AdoptionInputReadScope,
        reasonCode: String? = null,
    ): AdoptionBatchItem {
        // The stored entry must hold this same token object, not just one with the same operation
        // id.
        val state = lifecycleInsertions[token.operationId]?.takeIf { it.token === token }
            ?: throw IllegalStateException("unknown insert token")
        check(!state.settled) { "insertion already settled" }
        if (resolution == AdoptionLifecycleInsertResolution.Applied) {
            require(observationScope != AdoptionInputReadScope.None)
            require(reasonCode == null)
        } else {
            require(!reasonCode.isNullOrBlank())
        }
        state.settled = true
        if (resolution == AdoptionLifecycleInsertResolution.Applied) {
            // This replaces whatever content was active, so an earlier content's pending direct or
            // split send is no longer reachable through requireContent.
            activeContent = ContentState(
                contentInstanceId = state.contentInstanceId,
                contentRevisionId = state.contentRevisionId,
                productLifecycleRevision = state.productLifecycleRevision,
                sourceText = state.sourceText,
                generatedLength = normalizedGraphemeCount(state.sourceText),
                generatedTextFingerprint = state.generatedTextFingerprint,
                contentPhase = state.phase,
            )
        }
        return event(
            name = resolution.eventName,
            presentationId = state.presentation.presentationId,
            candidate = state.candidate,
            contentInstanceId = state.contentInstanceId,
            replacedContentInstanceId = state.replacedContentInstanceId,
            operationId = token.operationId,
            contentPhase = state.phase,
            attributes = buildMap {
                put("trigger", adoptionText(state.trigger.wireValue))
                if (resolution == AdoptionLifecycleInsertResolution.Applied) {
                    put("insertedLength", adoptionInteger(normalizedGraphemeCount(state.sourceText)))
                    put("generatedTextFingerprint", adoptionText(state.generatedTextFingerprint))
                    put("normalizationVersion", adoptionInteger(1))
                    put("observationScope", adoptionText(observationScope.wireValue))
                } else {
                    // requireNotNull cannot fail here, because the non-Applied branch above
                    // already required a non-blank reason.
                    put("reasonCode", adoptionText(requireNotNull(reasonCode)))
                }
            },
        )
    }

    // Marks the presentation terminal, so commit, impression, insert and close calls on it throw
    // from then on. The event carries the reason as discardReason, together with the result count.
    fun discardLifecyclePresentation(
        token: AdoptionLifecyclePresentationToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(reasonCode.isNotBlank())
        val state = requireLifecyclePresentation(token)
        check(!state.terminal) { "presentation is terminal" }
        state.terminal = true
        return event(
            AdoptionEventName.ResultDiscarded,
            attributes = mapOf(
                "discardReason" to adoptionText(reasonCode),
                "resultCount" to adoptionInteger(state.resultCount),
            ),
        )
    }

    // Applies only to a preview that is already bound to a content instance, which happens when it
    // was created with an id or when an insert has bound one. It marks the preview terminal and
    // reports the reason as abortReason.
    fun abortPreviewPresentation(
        token: AdoptionLifecyclePresentationToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(reasonCode.isNotBlank())
        val state = requireLifecyclePresentation(token)
        require(state.phase == AdoptionContentPhase.Preview)
        require(state.hostInputContentInstanceId != null)
        check(!state.terminal) { "presentation is terminal" }
        state.terminal = true
        return event(
            name = AdoptionEventName.ResultPresentationAborted,
            presentationId = token.presentationId,
            contentInstanceId = state.hostInputContentInstanceId,
            contentPhase = AdoptionContentPhase.Preview,
            attributes = mapOf("abortReason" to adoptionText(reasonCode)),
        )
    }

    // revision must be at least 1 and action must be "edit", "send" or "clear". A preview can be
    // frozen only once. Only a missing impression produces events; otherwise the list is empty.
    fun freezePreview(
        token: AdoptionLifecyclePresentationToken,
        revision: Long,
        action: String,
    ): List<AdoptionBatchItem> {
        require(revision >= 1)
        require(action in setOf("edit", "send", "clear"))
        val state = requireLifecyclePresentation(token)
        require(state.phase == AdoptionContentPhase.Preview)
        check(!state.frozen) { "preview already frozen" }
        // Freezing an unseen preview records its impression first.
        val impression = if (!state.impressed) presentationImpressed(token) else emptyList()
        state.frozen = true
        return impression
    }

    // Accepts only the four closing event names and marks the presentation terminal. Regenerated
    // and reset carry no attributes, dismissed carries the reason as closeReason, and context lost
    // carries it as reasonCode. The else branch cannot be reached after the require.
    fun closeResultLifecycle(
        token: AdoptionLifecyclePresentationToken,
        eventName: AdoptionEventName,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(
            eventName in setOf(
                AdoptionEventName.ResultRegenerated,
                AdoptionEventName.ResultReset,
                AdoptionEventName.ResultDismissed,
                AdoptionEventName.ResultContextLost,
            )
        )
        require(reasonCode.isNotBlank())
        val state = requireLifecyclePresentation(token)
        check(!state.terminal) { "presentation is terminal" }
        state.terminal = true
        return event(
            eventName,
            state.token.presentationId,
            attributes = when (eventName) {
                AdoptionEventName.ResultRegenerated,
                AdoptionEventName.ResultReset -> emptyMap()

                AdoptionEventName.ResultDismissed -> mapOf("closeReason" to adoptionText(reasonCode))
                AdoptionEventName.ResultContextLost -> mapOf("reasonCode" to adoptionText(reasonCode))
                else -> error("unsupported result close event")
            },
        )
    }

    // True only when the stored state holds this very token object. A different token object with
    // the same id gives false.
    fun lifecyclePresentationExists(token: AdoptionLifecyclePresentationToken): Boolean =
        lifecyclePresentations[token.presentationId]?.token === token

    // Both an unknown id and a different token object with a known id throw IllegalStateException.
    private fun requireLifecyclePresentation(
        token: AdoptionLifecyclePresentationToken,
    ): LifecyclePresentationState {
        return lifecyclePresentations[token.presentationId]?.takeIf { it.token === token }
            ?: throw IllegalStateException("unknown presentation token")
    }

    // resultCount must be at least one, candidate ids and indexes must each be unique, and there
    // must be either no candidates or exactly resultCount of them. Example: resultCount 3 with two
    // candidates fails, while resultCount 3 with no candidates passes.
    private fun validatePresentation(resultCount: Int, candidates: List<AdoptionCandidate>) {
        require(resultCount >= 1)
        require(candidates.map { it.candidateId }.distinct().size == candidates.size)
        require(candidates.map { candidate -> candidate.candidateIndex }.distinct().size == candidates.size)
        require(candidates.isEmpty() || candidates.size == resultCount)
    }

    // The three product identity fields must all be given together or all be left out, and the
    // given ones must be non-blank or at least 1. Example: an instance id and a revision id
    // without a lifecycle revision counts two and fails.
    private fun requireCanonicalProductIdentity(
        contentInstanceId: String?,
        contentRevisionId: String?,
        lifecycleRevision: Long?,
    ) {
        val supplied = listOf(contentInstanceId, contentRevisionId, lifecycleRevision)
            .count { it != null }
        require(supplied == 0 || supplied == 3) {
            "canonical product identity must be supplied as one complete tuple"
        }
        require(contentInstanceId == null || contentInstanceId.isNotBlank())
        require(contentRevisionId == null || contentRevisionId.isNotBlank())
        require(lifecycleRevision == null || lifecycleRevision >= 1)
    }

    // Runs the same roster checks as validatePresentation, replaces the current presentation and
    // returns one batch. The batch holds final-received, committed and impression events, one
    // impression per candidate for any kind that has candidates, and the one-time capability
    // event. It does not touch lifecyclePresentations. For HostInput a content id is drawn now,
    // and automatic inserts through insertGeneratedContent reuse it.
    fun resultShown(
        resultCount: Int,
        presentationKind: AdoptionPresentationKind,
        candidates: List<AdoptionCandidate> = emptyList(),
    ): List<AdoptionBatchItem> {
        require(resultCount >= 1)
        require(candidates.map { it.candidateId }.distinct().size == candidates.size)
        require(candidates.map { candidate -> candidate.candidateIndex }.distinct().size == candidates.size)
        require(candidates.isEmpty() || candidates.size == resultCount)

        val nextPresentationId = nextId("presentation")
        val hostInputContentInstanceId =
            if (presentationKind == AdoptionPresentationKind.HostInput) nextId("content")
            else null
        presentation = PresentationState(
            presentationId = nextPresentationId,
            candidates = candidates.associateBy { it.candidateId }.toMutableMap(),
            hostInputContentInstanceId = hostInputContentInstanceId,
        )
        val impression = buildList {
            add(
                event(
                    name = AdoptionEventName.ResultFinalReceived,
                    attributes = mapOf("resultCount" to adoptionInteger(resultCount)),
                )
            )
            add(
                event(
                    name = AdoptionEventName.ResultPresentationCommitted,
                    presentationId = nextPresentationId,
                    contentInstanceId = hostInputContentInstanceId,
                    attributes = mapOf(
                        "presentationKind" to adoptionText(presentationKind.wireValue),
                        "resultCount" to adoptionInteger(resultCount),
                    ),
                )
            )
            add(
                event(
                    name = AdoptionEventName.ResultImpression,
                    presentationId = nextPresentationId,
                    contentInstanceId = hostInputContentInstanceId,
                    attributes = mapOf(
                        "presentationKind" to adoptionText(presentationKind.wireValue),
                        "resultCount" to adoptionInteger(resultCount),
                    ),
                )
            )
            candidates.sortedBy { it.candidateIndex }.forEach { candidate ->
                add(
                    event(
                        AdoptionEventName.CandidateImpression,
                        nextPresentationId,
                        candidate,
                        attributes = candidate.candidateStyle
                            ?.let { mapOf("candidateStyle" to adoptionText(it)) }
                            ?: emptyMap(),
                    )
                )
            }
            observeObservedActionProducerCapability()?.let { add(it) }
        }
        return impression
    }


    // Inserts and applies content in one step. activeContent is replaced at once, and the batch
    // holds the optional selection, the insert request and TextInserted together, with Full
    // observation scope. Unlike the lifecycle path, this needs no impression, and the content is
    // always Final, with a revision id equal to its instance id and lifecycle revision 1.
    @Suppress("LongMethod")
    fun insertGeneratedContent(
        sourceText: String,
        generatedTextFingerprint: String,
        trigger: AdoptionInsertTrigger,
        candidateId: String? = null,
    ): AdoptionInsertedContent {
        require(sourceText.isNotEmpty())
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        val current = presentation ?: throw IllegalStateException("result must be shown before insertion")
        val candidate = candidateId?.let {
            current.candidates[it] ?: throw IllegalStateException("candidate was not shown in this presentation")
        }
        // A selection or replacement trigger without a shown candidate fails. Other triggers may
        // carry a candidate or not.
        require((trigger != AdoptionInsertTrigger.CandidateSelection &&
            trigger != AdoptionInsertTrigger.CandidateReplacement) || candidate != null)
        // Only automatic generation reuses the presentation's host-input id; every other trigger
        // draws a new content id.
        val contentInstanceId = if (trigger == AdoptionInsertTrigger.AutomaticGeneration) {
            current.hostInputContentInstanceId ?: nextId("content")
        } else nextId("content")
        val operationId = nextId("insert")
        // Read before the replacement below, so the events name the content that was active before
        // this insert.
        val previousContentInstanceId = activeContent?.contentInstanceId
        activeContent = ContentState(
            contentInstanceId = contentInstanceId,
            contentRevisionId = contentInstanceId,
            productLifecycleRevision = 1L,
            sourceText = sourceText,
            generatedLength = normalizedGraphemeCount(sourceText),
            generatedTextFingerprint = generatedTextFingerprint,
            contentPhase = AdoptionContentPhase.Final,
        )
        val batch = buildList {
            candidate?.let {
                add(
                    event(
                        AdoptionEventName.CandidateSelected,
                        presentationId = current.presentationId,
                        candidate = it,
                        contentInstanceId = contentInstanceId,
                        replacedContentInstanceId = previousContentInstanceId,
                        contentPhase = AdoptionContentPhase.Final,
                        attributes = it.candidateStyle?.let { style ->
                            mapOf("candidateStyle" to adoptionText(style))
                        } ?: emptyMap(),
                    ),
                )
            }
            add(
                event(
                    AdoptionEventName.TextInsertRequested,
                    candidate = candidate,
                    contentInstanceId = contentInstanceId,
                    replacedContentInstanceId = previousContentInstanceId,
                    operationId = operationId,
                    contentPhase = AdoptionContentPhase.Final,
                    attributes = mapOf("trigger" to adoptionText(trigger.wireValue)),
                ),
            )
            add(
                event(
                    AdoptionEventName.TextInserted,
                    candidate = candidate,
                    contentInstanceId = contentInstanceId,
                    replacedContentInstanceId = previousContentInstanceId,
                    operationId = operationId,
                    contentPhase = AdoptionContentPhase.Final,
                    attributes = mapOf(
                        "trigger" to adoptionText(trigger.wireValue),
                        "insertedLength" to adoptionInteger(normalizedGraphemeCount(sourceText)),
                        "generatedTextFingerprint" to adoptionText(generatedTextFingerprint),
                        "normalizationVersion" to adoptionInteger(1),
                        "observationScope" to adoptionText(AdoptionInputReadScope.Full.wireValue),
                    ),
                ),
            )
        }
        return AdoptionInsertedContent(contentInstanceId, operationId, batch)
    }

    // Stores the latest observation on every call, but emits TextEditStarted only on the first
    // edit of the current content; later calls return an empty list. Because editStarted is now
    // set, prepareDirectSend will also add an edit summary for this content.
    fun recordEdit(observation: AdoptionContentObservation): List<AdoptionBatchItem> {
        val content = requireContent()
        content.lastObservation = observation
        if (content.editStarted) return emptyList()
        content.editStarted = true
        return listOf(
            event(
                AdoptionEventName.TextEditStarted,
                contentInstanceId = content.contentInstanceId,
                contentPhase = content.contentPhase,
                attributes = buildMap {
                    observation.retainedRatioPermille?.let {
                        put("retainedRatioPermille", adoptionInteger(it))
                    }
                    put("observationScope", adoptionText(observation.observationScope.wireValue))
                },
            ),
        )
    }

    // Turns active Preview content into Final content when a promotion is observed. A duplicate
    // with identical fields returns empty before the phase check, so a replay after promotion does
    // not fail on the content that is now Final. The lifecycle revision must rise. Only when it
    // rises by exactly one must the preview revision id equal the content's current revision id.
    // Example: content at revision 4 with a promotion at 5 must match previewRevisionId, while a
    // promotion at 7 skips that check.
    fun observePhasePromotion(
        promotion: AdoptionObservedPhasePromotion,
        finalSourceText: String,
        generatedTextFingerprint: String,
    ): List<AdoptionBatchItem> {
        if (!observedActionProducerCapable) return emptyList()
        require(finalSourceText.isNotEmpty())
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        val content = requireContent()
        require(content.contentInstanceId == promotion.contentInstanceId) {
            "phase promotion does not belong to active content"
        }
        val promotionKey = ObservedPhasePromotionKey(
            promotion.promotionId,
            promotion.contentInstanceId,
            promotion.previewRevisionId,
            promotion.finalRevisionId,
            promotion.productLifecycleRevision,
            promotion.occurredAtUptimeMs,
            generatedTextFingerprint,
        )
        if (promotionKey in observedPhasePromotions) return emptyList()
        require(content.contentPhase == AdoptionContentPhase.Preview) {
            "phase promotion predecessor is not Preview"
        }
        require(content.productLifecycleRevision < promotion.productLifecycleRevision) {
            "phase promotion lifecycle revision is not newer than active content"
        }
        // Overflow leaves the adjacency unknown, so the preview revision is then not checked.
        val adjacentLifecycleRevision = runCatching {
            Math.addExact(content.productLifecycleRevision, 1L)
        }.getOrNull()
        if (adjacentLifecycleRevision == promotion.productLifecycleRevision) {
            require(content.contentRevisionId == promotion.previewRevisionId) {
                "adjacent phase promotion preview revision does not match active content"
            }
        }
        val event = event(
            AdoptionEventName.ContentPhasePromoted,
            contentInstanceId = promotion.contentInstanceId,
            contentPhase = AdoptionContentPhase.Final,
            attributes = mapOf(
                "promotionId" to adoptionText(promotion.promotionId),
                "productLifecycleRevision" to
                    adoptionLong(promotion.productLifecycleRevision),
                "priorContentPhase" to
                    adoptionText(AdoptionContentPhase.Preview.wireValue),
                "priorRevisionId" to
                    adoptionText(promotion.previewRevisionId),
                "finalRevisionId" to
                    adoptionText(promotion.finalRevisionId),
                "promotionOccurredAtUptimeMs" to
                    adoptionLong(promotion.occurredAtUptimeMs),
            ),
        )
        // Content fields change only after every check has passed and the key has been recorded.
        observedPhasePromotions += promotionKey
        content.contentRevisionId = promotion.finalRevisionId
        content.productLifecycleRevision = promotion.productLifecycleRevision
        content.contentPhase = AdoptionContentPhase.Final
        content.sourceText = finalSourceText
        // The length is counted again from the final text, so later edit summaries and send
        // intents compare against the promoted text.
        content.generatedLength = normalizedGraphemeCount(finalSourceText)
        content.generatedTextFingerprint = generatedTextFingerprint
        return listOf(event)
    }

    // Returns the capability event only on a capable tracker and only the first time it is called.
    // Final impressions on both presentation paths call it.
    private fun observeObservedActionProducerCapability(): AdoptionBatchItem? {
        if (!observedActionProducerCapable) return null
        if (observedProducerCapability) return null
        val event = event(
            AdoptionEventName.OwnedSpanProducerCapable,
            contentPhase = AdoptionContentPhase.Final,
            attributes = mapOf(
                "producerCapability" to
                    adoptionText("android_v27_owned_span"),
                "proofPolicyVersion" to
                    adoptionText("owned-span-v1"),
            ),
        )
        observedProducerCapability = true
        return event
    }

    // Records an observed direct send as a send-intent event followed by a dispatch event. It
    // requires a direct role, a single segment at index zero, the active content's id, and an
    // observation with authority, reason and proof time. Full-editor authority also needs the
    // proof completed strictly before the host was invoked. A repeated key returns empty and
    // records nothing.
    @Suppress("LongMethod", "ReturnCount")
    fun observeDirectAction(
        action: AdoptionObservedAction,
        observation: AdoptionContentObservation,
    ): List<AdoptionBatchItem> {
        if (!observedActionProducerCapable) return emptyList()
        require(action.role in DirectActionRoles) {
            "direct observation has a split action role"
        }
        require(action.segmentIndex == 0 && action.segmentCount == 1) {
            "direct observation must describe one segment"
        }
        val content = requireContent()
        require(content.contentInstanceId == action.contentInstanceId) {
            "observed action does not belong to active content"
        }
        val authority = requireNotNull(observation.observationAuthority) {
            "observed action requires explicit observation authority"
        }
        val reason = requireNotNull(observation.observationReason) {
            "observed action requires a closed observation reason"
        }
        val proofCompletedAt = requireNotNull(observation.proofCompletedAtUptimeMs) {
            "observed action requires proof completion time"
        }
        require(authority != AdoptionObservationAuthority.FullEditor ||
            proofCompletedAt < action.hostInvokingAtUptimeMs) {
            "full editor proof must precede host invocation"
        }
        val key = ObservedActionKey(action.actionId, action.actionOrdinal, action.role)
        if (key in observedDirectActions) return emptyList()
        val items = listOf(
            event(
                AdoptionEventName.OwnedSpanSendIntentObserved,
                contentInstanceId = action.contentInstanceId,
                operationId = action.operationId,
                sendOperationId = action.sendOperationId,
                contentPhase = action.contentPhase,
                attributes = buildMap {
                    // The shared send-intent attributes include anchorMatch when it is known; here
                    // it is removed, and ownedSpanMatch takes its place, false when the
                    // observation leaves it null.
                    putAll(sendIntentAttributes(content, observation))
                    remove("anchorMatch")
                    put("ownedSpanMatch", adoptionFlag(observation.ownedSpanMatch == true))
                    put("proofPolicyVersion", adoptionText("owned-span-v1"))
                    put("method", adoptionText("return_key"))
                    put("sendMode", adoptionText("direct"))
                    put("observationAuthority", adoptionText(authority.wireValue))
                    put("observationReason", adoptionText(reason.wireValue))
                    putAll(observedActionIdentityAttributes(action))
                    put("actionOrdinal", adoptionLong(action.actionOrdinal))
                    put("actionRole", adoptionText(action.role.wireValue))
                    put("hostOutcome", adoptionText(action.hostOutcome.wireValue))
                    put("proofCompletedAtUptimeMs", adoptionLong(proofCompletedAt))
                    put("hostInvokingAtUptimeMs", adoptionLong(action.hostInvokingAtUptimeMs))
                    put("connectionEpoch", adoptionLong(action.connectionEpoch))
                    put("productMutationEpoch", adoptionLong(action.productMutationEpoch))
                    put("productLifecycleRevision", adoptionLong(action.productLifecycleRevision))
                    action.promotionId?.let { put("promotionId", adoptionText(it)) }
                },
            ),
            event(
                AdoptionEventName.SendDispatchObserved,
                contentInstanceId = action.contentInstanceId,
                operationId = action.operationId,
                sendOperationId = action.sendOperationId,
                contentPhase = action.contentPhase,
                attributes = mapOf(
                    "actionId" to adoptionText(action.actionId),
                    "actionOrdinal" to adoptionLong(action.actionOrdinal),
                    "actionRole" to adoptionText(action.role.wireValue),
                    "intentOccurredAtUptimeMs" to adoptionLong(action.intentOccurredAtUptimeMs),
                    "hostOutcome" to adoptionText(action.hostOutcome.wireValue),
                    "observationReason" to adoptionText(
                        observedDispatchReason(action, reason).wireValue,
                    ),
                    "sendMode" to adoptionText("direct"),
                ),
            ),
        )
        observedDirectActions += key
        return items
    }


    // Records an observed split insert or Return on Final content with at least two segments.
    // Full-editor authority is refused. An insert yields one insert-observed event. A Return needs
    // a proof time, which with FullSegment authority must be strictly before host invocation, and
    // yields an intent event and a dispatch event. Every split identity field must be non-null.
    fun observeSplitAction(
        action: AdoptionObservedAction,
        observation: AdoptionContentObservation,
    ): List<AdoptionBatchItem> {
        if (!observedActionProducerCapable) return emptyList()
        require(
            action.role == AdoptionActionRole.SplitInsert ||
                action.role == AdoptionActionRole.SplitReturn
        ) { "split observation has a non-segment action role" }
        require(action.segmentCount >= 2) { "split observation requires multiple segments" }
        require(action.contentPhase == AdoptionContentPhase.Final) { "split observation requires Final content" }
        val content = requireContent()
        require(content.contentInstanceId == action.contentInstanceId) {
            "observed split action does not belong to active content"
        }
        val authority = requireNotNull(observation.observationAuthority) {
            "observed split action requires explicit observation authority"
        }
        val reason = requireNotNull(observation.observationReason) {
            "observed split action requires a closed observation reason"
        }
        require(authority != AdoptionObservationAuthority.FullEditor) {
            "split observation cannot claim full-editor authority"
        }
        val key = ObservedActionKey(action.actionId, action.actionOrdinal, action.role)
        if (key in observedDirectActions) return emptyList()
        // In the insert event the trailing map's observationReason replaces the one from identity,
        // so a Rejected host outcome reports DispatchRejected there. The Return's intent event
        // keeps identity's plain reason.
        val identity =
            observedActionIdentityAttributes(action) +
                observedSplitIdentityAttributes(action) +
                mapOf(
                    "actionOrdinal" to adoptionLong(action.actionOrdinal),
                    "actionRole" to adoptionText(action.role.wireValue),
                    "hostOutcome" to adoptionText(action.hostOutcome.wireValue),
                    "observationReason" to adoptionText(reason.wireValue),
                    "connectionEpoch" to adoptionLong(action.connectionEpoch),
                    "productMutationEpoch" to adoptionLong(action.productMutationEpoch),
                )
        val items = when (action.role) {
            AdoptionActionRole.SplitInsert -> listOf(
                event(
                    name = AdoptionEventName.SplitSegmentInsertObserved,
                    contentInstanceId = action.contentInstanceId,
                    operationId = action.operationId,
                    sendOperationId = action.sendOperationId,
                    segmentIndex = action.segmentIndex,
                    segmentCount = action.segmentCount,
                    contentPhase = action.contentPhase,
                    attributes = identity + mapOf(
                        "observationAuthority" to adoptionText(authority.wireValue),
                        "observationReason" to adoptionText(
                            observedDispatchReason(action, reason).wireValue,
                        ),
                        "normalizationVersion" to adoptionInteger(
                            observation.normalizationVersion,
                        ),
                        "productLifecycleRevision" to adoptionLong(
                            action.productLifecycleRevision,
                        ),
                    ),
                ),
            )
            AdoptionActionRole.SplitReturn -> {
                val proofTime = requireNotNull(observation.proofCompletedAtUptimeMs) {
                    "observed split Return requires proof completion time"
                }
                require(
                    authority != AdoptionObservationAuthority.FullSegment ||
                        proofTime < action.hostInvokingAtUptimeMs
                ) { "full-segment proof must precede host invocation" }
                listOf(
                    event(
                        name = AdoptionEventName.SplitSegmentSendIntentObserved,
                        contentInstanceId = action.contentInstanceId,
                        operationId = action.operationId,
                        sendOperationId = action.sendOperationId,
                        segmentIndex = action.segmentIndex,
                        segmentCount = action.segmentCount,
                        contentPhase = action.contentPhase,
                        attributes = sendIntentAttributes(
                            content,
                            observation,
                            generatedSourceText = observation.finalText,
                        ) + identity + mapOf(
                            "observationAuthority" to adoptionText(authority.wireValue),
                            "proofCompletedAtUptimeMs" to adoptionLong(proofTime),
                            "hostInvokingAtUptimeMs" to adoptionLong(action.hostInvokingAtUptimeMs),
                            "connectionEpoch" to adoptionLong(action.connectionEpoch),
                            "productMutationEpoch" to adoptionLong(action.productMutationEpoch),
                            "productLifecycleRevision" to adoptionLong(action.productLifecycleRevision),
                        ),
                    ),
                    event(
                        name = AdoptionEventName.SplitSegmentSendDispatchObserved,
                        contentInstanceId = action.contentInstanceId,
                        operationId = action.operationId,
                        sendOperationId = action.sendOperationId,
                        segmentIndex = action.segmentIndex,
                        segmentCount = action.segmentCount,
                        contentPhase = action.contentPhase,
                        attributes = identity + mapOf(
                            "observationReason" to adoptionText(
                                observedDispatchReason(action, reason).wireValue,
                            ),
                        ),
                    ),
                )
            }
            else -> error("non-split action role")
        }
        observedDirectActions += key
        return items
    }

    // Records the verification of an observed split Return. Confirmed is refused; Failed maps to
    // reason None and Unverifiable to ProofMissing. verificationConfigVersion is always reported
    // as 1. A repeated Return key returns empty.
    fun observeSplitVerification(
        action: AdoptionObservedAction,
        verification: AdoptionVerification,
    ): List<AdoptionBatchItem> {
        if (!observedActionProducerCapable) return emptyList()
        require(action.role == AdoptionActionRole.SplitReturn) {
            "split verification must reference its exact Return action"
        }
        require(action.segmentCount >= 2) { "split verification requires multiple segments" }
        require(action.contentPhase == AdoptionContentPhase.Final) {
            "split verification requires Final content"
        }
        require(verification != AdoptionVerification.Confirmed) {
            "split verification cannot claim confirmed before FullSegment proof is enabled"
        }
        val content = requireContent()
        require(content.contentInstanceId == action.contentInstanceId) {
            "observed split verification does not belong to active content"
        }
        val key = ObservedActionKey(action.actionId, action.actionOrdinal, action.role)
        if (key in observedSplitVerifications) return emptyList()
        val reason = when (verification) {
            AdoptionVerification.Failed -> AdoptionObservationReason.None
            AdoptionVerification.Unverifiable -> AdoptionObservationReason.ProofMissing
            // Cannot be reached, because Confirmed is rejected above.
            AdoptionVerification.Confirmed -> error("confirmed split verification is not enabled")
        }
        val items = listOf(
            event(
                name = AdoptionEventName.SplitSegmentSendVerificationObserved,
                contentInstanceId = action.contentInstanceId,
                operationId = action.operationId,
                sendOperationId = action.sendOperationId,
                segmentIndex = action.segmentIndex,
                segmentCount = action.segmentCount,
                contentPhase = action.contentPhase,
                attributes = mapOf(
                    "actionId" to adoptionText(action.actionId),
                    "actionOrdinal" to adoptionLong(action.actionOrdinal),
                    "actionRole" to adoptionText(action.role.wireValue),
                    "intentOccurredAtUptimeMs" to adoptionLong(action.intentOccurredAtUptimeMs),
                    "verification" to adoptionText(verification.wireValue),
                    "verificationConfigVersion" to adoptionInteger(1),
                    "observationReason" to adoptionText(reason.wireValue),
                    "connectionEpoch" to adoptionLong(action.connectionEpoch),
                    "productMutationEpoch" to adoptionLong(action.productMutationEpoch),
                ) + observedSplitIdentityAttributes(action),
            ),
        )
        observedSplitVerifications += key
        return items
    }

    // Emits the optional insert, the Return and its verification as one list, in that order.
    // Failed verification cannot come with FullSegment authority. When an insert is supplied,
    // every identity field must match the Return's, and the Return's mutation epoch must be
    // exactly one above the insert's.
    fun observeSplitTerminalBatch(
        insertAction: AdoptionObservedAction?,
        returnAction: AdoptionObservedAction,
        observation: AdoptionContentObservation,
        verification: AdoptionVerification,
    ): List<AdoptionBatchItem> {
        if (!observedActionProducerCapable) return emptyList()
        require(returnAction.role == AdoptionActionRole.SplitReturn)
        require(verification != AdoptionVerification.Confirmed)
        require(
            verification != AdoptionVerification.Failed ||
                observation.observationAuthority != AdoptionObservationAuthority.FullSegment
        ) { "failed split verification cannot publish FullSegment authority" }
        if (insertAction != null) {
            require(insertAction.role == AdoptionActionRole.SplitInsert)
            require(insertAction.contentInstanceId == returnAction.contentInstanceId)
            require(insertAction.contentRevisionId == returnAction.contentRevisionId)
            require(insertAction.operationId == returnAction.operationId)
            require(insertAction.sendOperationId == returnAction.sendOperationId)
            require(insertAction.segmentIndex == returnAction.segmentIndex)
            require(insertAction.segmentCount == returnAction.segmentCount)
            require(insertAction.splitRunId == returnAction.splitRunId)
            require(insertAction.manifestDigest == returnAction.manifestDigest)
            require(insertAction.segmentRevisionId == returnAction.segmentRevisionId)
            require(insertAction.editorFenceId == returnAction.editorFenceId)
            require(insertAction.connectionEpoch == returnAction.connectionEpoch)
            // The check below Long.MAX_VALUE keeps the +1 from wrapping to Long.MIN_VALUE.
            // Example: an insert epoch of 41 needs a Return epoch of 42.
            require(
                insertAction.productMutationEpoch < Long.MAX_VALUE &&
                    insertAction.productMutationEpoch + 1L ==
                    returnAction.productMutationEpoch
            )
        }
        // Each call below runs its own checks and deduplication, so a batch whose parts were
        // already recorded returns fewer items or none.
        return buildList {
            insertAction?.let { addAll(observeSplitAction(it, observation)) }
            addAll(observeSplitAction(returnAction, observation))
            addAll(observeSplitVerification(returnAction, verification))
        }
    }

    private fun observedActionIdentityAttributes(
        action: AdoptionObservedAction,
    ): Map<String, AdoptionAttributeValue> = mapOf(
        "actionId" to adoptionText(action.actionId),
        "intentOccurredAtUptimeMs" to adoptionLong(action.intentOccurredAtUptimeMs),
    )

    // Each split identity field must be present; a null one makes requireNotNull throw
    // IllegalArgumentException.
    private fun observedSplitIdentityAttributes(
        action: AdoptionObservedAction,
    ): Map<String, AdoptionAttributeValue> = mapOf(
        "splitRunId" to adoptionText(requireNotNull(action.splitRunId)),
        "manifestDigest" to adoptionText(requireNotNull(action.manifestDigest)),
        "segmentRevisionId" to adoptionText(requireNotNull(action.segmentRevisionId)),
        "editorFenceId" to adoptionText(requireNotNull(action.editorFenceId)),
    )

    // Rejected and Unknown host outcomes replace the observation's reason; only Issued keeps it.
    private fun observedDispatchReason(
        action: AdoptionObservedAction,
        fallback: AdoptionObservationReason,
    ): AdoptionObservationReason = when (action.hostOutcome) {
        AdoptionObservedHostOutcome.Rejected -> AdoptionObservationReason.DispatchRejected
        AdoptionObservedHostOutcome.Unknown -> AdoptionObservationReason.DispatchUnknown
        AdoptionObservedHostOutcome.Issued -> fallback
    }

    // Starts a direct send on the active content; only one direct or split send may be pending at
    // a time. The intent is emitted as segment 0 of 1, and it carries final content only for a
    // full-scope read with known source text. The returned token must be passed to the dispatch,
    // abort and verification calls.
    fun prepareDirectSend(
        observation: AdoptionContentObservation,
    ): AdoptionPreparedDirectSend {
        val content = requireContent()
        content.lastObservation = observation
        check(content.pendingDirectSend == null) {
            "direct send already prepared for active content"
        }
        check(content.pendingSplitSend == null) {
            "split send already prepared for active content"
        }
        // Two ids are drawn, "send-segment" for the operation and "send" for the send itself.
        val operationId = nextId("send-segment")
        val sendOperationId = nextId("send")
        val token = AdoptionDirectSendToken(
            contentInstanceId = content.contentInstanceId,
            operationId = operationId,
            sendOperationId = sendOperationId,
        )
        val items = buildList {
            // Example: an untouched send whose observation is Exact gets only the intent event,
            // while a prior edit or an inexact match puts a TextEditSummary in front of it.
            if (content.editStarted || observation.contentMatch != AdoptionContentMatch.Exact) {
                add(editSummary(content, observation))
            }
            add(
                event(
                    name = AdoptionEventName.SendIntentCommitted,
                    contentInstanceId = content.contentInstanceId,
                    operationId = operationId,
                    sendOperationId = sendOperationId,
                    segmentIndex = 0,
                    segmentCount = 1,
                    contentPhase = content.contentPhase,
                    attributes = sendIntentAttributes(content, observation) + mapOf(
                        "method" to adoptionText("return_key"),
                        "sendMode" to adoptionText("direct"),
                    ),
                    finalContent = observation.fullFinalContentOrNull(
                        content.sourceText,
                        AdoptionCaptureSemantics.FullEditorSnapshot,
                    ),
                ),
            )
        }
        // Set only after the events are built. Until verification or an abort clears it, expiry
        // and new sends on this content are refused.
        content.pendingDirectSend = token
        return AdoptionPreparedDirectSend(token, items)
    }

    // The token must be the pending one and must not have been aborted, and its dispatch is
    // recorded at most once. The pending send stays set after dispatch until it is verified.
    fun directSendDispatched(
        token: AdoptionDirectSendToken,
        result: AdoptionDispatchResult,
    ): AdoptionBatchItem {
        val content = requireContent()
        require(content.pendingDirectSend === token) { "unknown direct send token" }
        require(token.operationId !in abortedDirectOperations) { "direct send dispatch aborted" }
        check(dispatchedDirectOperations.add(token.operationId)) {
            "direct send dispatch already recorded"
        }
        return event(
            name = AdoptionEventName.SendDispatched,
            contentInstanceId = token.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.sendOperationId,
            segmentIndex = 0,
            segmentCount = 1,
            contentPhase = content.contentPhase,
            attributes = mapOf(
                "dispatchResult" to adoptionText(result.wireValue),
                "sendMode" to adoptionText("direct"),
            ),
        )
    }

    // Allowed only before a dispatch has been recorded. It clears the pending send so that a new
    // send can be prepared, while the operation id stays in the aborted set.
    fun directSendDispatchAborted(
        token: AdoptionDirectSendToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        val content = requireContent()
        require(content.pendingDirectSend === token) { "unknown direct send token" }
        require(reasonCode.isNotBlank())
        require(token.operationId !in dispatchedDirectOperations) {
            "direct send dispatch already recorded"
        }
        check(abortedDirectOperations.add(token.operationId)) {
            "direct send dispatch already aborted"
        }
        content.pendingDirectSend = null
        return event(
            name = AdoptionEventName.SendDispatchAborted,
            contentInstanceId = token.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.sendOperationId,
            segmentIndex = 0,
            segmentCount = 1,
            contentPhase = content.contentPhase,
            attributes = mapOf("reasonCode" to adoptionText(reasonCode)),
        )
    }

    // Needs a recorded dispatch and runs once per operation. It clears the pending send. A
    // Confirmed result also clears activeContent, so later steps throw until new content is
    // applied, while Failed or Unverifiable keep the content for another send. The reason code is
    // optional and added only when given.
    fun directSendVerified(
        token: AdoptionDirectSendToken,
        verification: AdoptionVerification,
        verificationConfigVersion: Int,
        verificationWindowMs: Int,
        reasonCode: String?,
    ): AdoptionBatchItem {
        val content = requireContent()
        require(content.pendingDirectSend === token) { "unknown direct send token" }
        require(token.operationId in dispatchedDirectOperations) {
            "dispatch must be recorded first"
        }
        check(verifiedDirectOperations.add(token.operationId)) {
            "direct send verification already recorded"
        }
        val item = event(
            name = AdoptionEventName.SendVerification,
            contentInstanceId = token.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.sendOperationId,
            segmentIndex = 0,
            segmentCount = 1,
            contentPhase = content.contentPhase,
            attributes = buildMap {
                put("verification", adoptionText(verification.wireValue))
                put("verificationConfigVersion", adoptionInteger(verificationConfigVersion))
                put("verificationWindowMs", adoptionInteger(verificationWindowMs))
                reasonCode?.let { put("reasonCode", adoptionText(it)) }
            },
        )
        content.pendingDirectSend = null
        if (verification == AdoptionVerification.Confirmed) activeContent = null
        return item
    }

    // Starts a split of two or more non-empty segments. Segment zero is prepared at once, and its
    // insert request follows SplitSendStarted in the returned items. toList copies the segments,
    // so later changes to the caller's list do not reach the token.
    fun prepareSplitSend(segments: List<String>): AdoptionPreparedSplitSend {
        val content = requireContent()
        require(segments.size >= 2)
        require(segments.all { it.isNotEmpty() })
        check(content.pendingSplitSend == null) { "split send already prepared for active content" }
        check(content.pendingDirectSend == null) { "direct send already prepared for active content" }
        val split = AdoptionSplitSendToken(
            contentInstanceId = content.contentInstanceId,
            sendOperationId = nextId("split-send"),
            segments = segments.toList(),
        )
        content.pendingSplitSend = split
        val first = prepareSplitSegmentInsertionState(
            content = content,
            split = split,
            segmentIndex = 0,
        )
        return AdoptionPreparedSplitSend(
            token = split,
            firstSegmentToken = first,
            items = listOf(
                event(
                    AdoptionEventName.SplitSendStarted,
                    contentInstanceId = split.contentInstanceId,
                    sendOperationId = split.sendOperationId,
                    segmentCount = split.segments.size,
                    contentPhase = content.contentPhase,
                ),
                splitSegmentInsertRequested(content, first),
            ),
        )
    }

    // Prepares one later segment. Indexes need not come in order, but each may be prepared only
    // once.
    fun prepareSplitSegmentInsertion(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
    ): AdoptionPreparedSplitSegment {
        val content = requireContent()
        require(segmentIndex > 0) { "segment zero is prepared with its parent split" }
        val segment = prepareSplitSegmentInsertionState(
            content = content,
            split = split,
            segmentIndex = segmentIndex,
        )
        return AdoptionPreparedSplitSegment(
            token = segment,
            items = listOf(splitSegmentInsertRequested(content, segment)),
        )
    }

    // Rejects a token that is not the pending split, an index outside the segment list, and an
    // index prepared before.
    private fun prepareSplitSegmentInsertionState(
        content: ContentState,
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
    ): AdoptionSplitSegmentToken {
        require(content.pendingSplitSend === split) { "unknown split send token" }
        require(segmentIndex in split.segments.indices)
        check(segmentIndex !in content.preparedSplitSegments) {
            "split segment already prepared"
        }
        val segment = AdoptionSplitSegmentToken(
            split = split,
            operationId = nextId("split-segment"),
            segmentIndex = segmentIndex,
        )
        content.preparedSplitSegments[segmentIndex] = segment
        return segment
    }

    private fun splitSegmentInsertRequested(
        content: ContentState,
        segment: AdoptionSplitSegmentToken,
    ): AdoptionBatchItem =
        event(
            name = AdoptionEventName.TextInsertRequested,
            contentInstanceId = segment.split.contentInstanceId,
            operationId = segment.operationId,
            sendOperationId = segment.split.sendOperationId,
            segmentIndex = segment.segmentIndex,
            segmentCount = segment.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf(
                "trigger" to adoptionText(AdoptionInsertTrigger.SplitSegment.wireValue),
            ),
        )

    // Both the split token and the segment token must be the exact objects stored on the active
    // content, so tokens from a finished split or from replaced content are rejected.
    private fun requirePreparedSplitSegment(
        segment: AdoptionSplitSegmentToken,
    ): ContentState {
        val content = requireContent()
        require(content.pendingSplitSend === segment.split) { "unknown split send token" }
        require(content.preparedSplitSegments[segment.segmentIndex] === segment) {
            "unknown split segment token"
        }
        return content
    }

    // Resolves a segment insert as failed or unknown. It shares the resolved set with
    // splitSegmentInserted, so each segment's insert resolves once by any path, and only a
    // successful insert later allows a send intent.
    private fun splitSegmentInsertTerminal(
        segment: AdoptionSplitSegmentToken,
        eventName: AdoptionEventName,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(eventName == AdoptionEventName.TextInsertFailed || eventName == AdoptionEventName.TextInsertUnknown)
        require(reasonCode.isNotBlank())
        val content = requirePreparedSplitSegment(segment)
        check(content.resolvedSplitInsertOperations.add(segment.operationId)) {
            "split segment insertion already resolved"
        }
        return event(
            name = eventName,
            contentInstanceId = segment.split.contentInstanceId,
            operationId = segment.operationId,
            sendOperationId = segment.split.sendOperationId,
            segmentIndex = segment.segmentIndex,
            segmentCount = segment.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf(
                "trigger" to adoptionText(AdoptionInsertTrigger.SplitSegment.wireValue),
                "reasonCode" to adoptionText(reasonCode),
            ),
        )
    }

    fun splitSegmentInserted(
        token: AdoptionSplitSegmentToken,
        generatedTextFingerprint: String,
        observationScope: AdoptionInputReadScope,
    ): AdoptionBatchItem {
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        require(observationScope != AdoptionInputReadScope.None)
        val content = requirePreparedSplitSegment(token)
        check(content.resolvedSplitInsertOperations.add(token.operationId)) {
            "split segment insertion already resolved"
        }
        // This set is what prepareSplitSegmentSendIntent checks.
        content.successfulSplitInsertOperations += token.operationId
        return event(
            name = AdoptionEventName.TextInserted,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf(
                "trigger" to adoptionText(AdoptionInsertTrigger.SplitSegment.wireValue),
                "insertedLength" to adoptionInteger(normalizedGraphemeCount(token.split.segments[token.segmentIndex])),
                "generatedTextFingerprint" to adoptionText(generatedTextFingerprint),
                "normalizationVersion" to adoptionInteger(1),
                "observationScope" to adoptionText(observationScope.wireValue),
            ),
        )
    }

    fun splitSegmentInsertFailed(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionBatchItem = splitSegmentInsertTerminal(
        segment = token,
        eventName = AdoptionEventName.TextInsertFailed,
        reasonCode = reasonCode,
    )

    fun splitSegmentInsertUnknown(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionBatchItem = splitSegmentInsertTerminal(
        segment = token,
        eventName = AdoptionEventName.TextInsertUnknown,
        reasonCode = reasonCode,
    )

    // Requires a successful insert of this segment and runs once per segment. The lengths and
    // final content come from this segment's text, and the fingerprint comes from the argument.
    fun prepareSplitSegmentSendIntent(
        token: AdoptionSplitSegmentToken,
        observation: AdoptionContentObservation,
        generatedTextFingerprint: String,
    ): AdoptionBatchItem {
        val content = requirePreparedSplitSegment(token)
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        require(token.operationId in content.successfulSplitInsertOperations) {
            "successful split segment insertion must be recorded first"
        }
        check(content.committedSplitSendIntentOperations.add(token.operationId)) {
            "split segment send intent already committed"
        }
        return event(
            name = AdoptionEventName.SplitSegmentSendIntentCommitted,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = sendIntentAttributes(
                content = content,
                observation = observation,
                generatedSourceText = token.split.segments[token.segmentIndex],
                generatedTextFingerprint = generatedTextFingerprint,
            ),
            finalContent = observation.fullFinalContentOrNull(
                sourceText = token.split.segments[token.segmentIndex],
                semantics = AdoptionCaptureSemantics.SplitSegmentSnapshot,
            ),
        )
    }

    // Needs a committed intent and no abort, and records a dispatch at most once. The dispatch set
    // is on the tracker and keyed by the segment's operation id.
    fun splitSegmentDispatched(
        token: AdoptionSplitSegmentToken,
        result: AdoptionDispatchResult,
    ): AdoptionBatchItem {
        val content = requirePreparedSplitSegment(token)
        require(token.operationId in content.committedSplitSendIntentOperations) {
            "split segment send intent must be committed first"
        }
        require(token.operationId !in content.abortedSplitSendIntentOperations) {
            "split segment dispatch already aborted"
        }
        check(dispatchedSplitOperations.add(token.operationId)) {
            "split segment dispatch already recorded"
        }
        return event(
            name = AdoptionEventName.SplitSegmentSendDispatched,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf("dispatchResult" to adoptionText(result.wireValue)),
        )
    }

    // Uses the shared SendDispatchAborted event with segment fields. Unlike the direct abort, it
    // leaves the split send pending.
    fun splitSegmentDispatchAborted(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        val content = requirePreparedSplitSegment(token)
        require(reasonCode.isNotBlank())
        require(token.operationId in content.committedSplitSendIntentOperations) {
            "split segment send intent must be committed first"
        }
        require(token.operationId !in dispatchedSplitOperations) {
            "split segment dispatch already recorded"
        }
        check(content.abortedSplitSendIntentOperations.add(token.operationId)) {
            "split segment dispatch already aborted"
        }
        return event(
            name = AdoptionEventName.SendDispatchAborted,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf("reasonCode" to adoptionText(reasonCode)),
        )
    }

    // Needs a recorded dispatch and runs once per segment. Only a Failed verification adds the
    // segment to failedSplitOperations, which is what later allows a rollback for it.
    fun splitSegmentVerified(
        token: AdoptionSplitSegmentToken,
        verification: AdoptionVerification,
        verificationConfigVersion: Int,
        verificationWindowMs: Int,
        reasonCode: String? = null,
    ): AdoptionBatchItem {
        val content = requirePreparedSplitSegment(token)
        require(token.operationId in dispatchedSplitOperations) {
            "dispatch must be recorded first"
        }
        check(verifiedSplitOperations.add(token.operationId)) {
            "split segment verification already recorded"
        }
        if (verification == AdoptionVerification.Failed) failedSplitOperations += token.operationId
        return event(
            name = AdoptionEventName.SplitSegmentSendResult,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = buildMap {
                put("verification", adoptionText(verification.wireValue))
                put("verificationConfigVersion", adoptionInteger(verificationConfigVersion))
                put("verificationWindowMs", adoptionInteger(verificationWindowMs))
                reasonCode?.let { put("reasonCode", adoptionText(it)) }
            },
        )
    }

    // Prepares one restoring insert for a segment verified as Failed, at most once per segment.
    // The token is stored both on the content, keyed by the failed segment's operation id, and in
    // operationRollbackStates, where resolution looks it up first. The request event carries no
    // send id or segment fields.
    fun prepareOperationRollback(
        failedSegment: AdoptionSplitSegmentToken,
        restoredText: String,
        restoredTextFingerprint: String,
    ): AdoptionPreparedOperationRollback {
        val content = requirePreparedSplitSegment(failedSegment)
        require(restoredText.isNotEmpty()) { "rollback text must not be empty" }
        require(restoredTextFingerprint.startsWith("hmac:v1:"))
        require(failedSegment.operationId in failedSplitOperations) {
            "rollback requires a current-process known failed segment"
        }
        check(failedSegment.operationId !in content.preparedOperationRollbacks) {
            "split segment rollback already prepared"
        }
        val token = AdoptionOperationRollbackToken(
            failedSegment = failedSegment,
            operationId = nextId("operation-rollback"),
            restoredText = restoredText,
            restoredTextFingerprint = restoredTextFingerprint,
        )
        content.preparedOperationRollbacks[failedSegment.operationId] = token
        operationRollbackStates[token] = content
        return AdoptionPreparedOperationRollback(
            token = token,
            items = listOf(
                event(
                    name = AdoptionEventName.TextInsertRequested,
                    contentInstanceId = failedSegment.split.contentInstanceId,
                    operationId = token.operationId,
                    contentPhase = content.contentPhase,
                    attributes = mapOf(
                        "trigger" to adoptionText(AdoptionInsertTrigger.OperationRollback.wireValue),
                    ),
                ),
            ),
        )
    }

    // Resolution removes the identity-map entry, so a second resolution of either kind fails with
    // "unknown operation rollback token". The entry on the content stays, so the same segment
    // cannot be prepared for rollback again.
    fun operationRollbackApplied(
        token: AdoptionOperationRollbackToken,
        observationScope: AdoptionInputReadScope,
    ): AdoptionBatchItem {
        require(observationScope != AdoptionInputReadScope.None)
        val content = requirePreparedOperationRollback(token)
        check(content.resolvedOperationRollbacks.add(token.operationId)) {
            "operation rollback already resolved"
        }
        operationRollbackStates.remove(token)
        return event(
            name = AdoptionEventName.TextInserted,
            contentInstanceId = token.failedSegment.split.contentInstanceId,
            operationId = token.operationId,
            contentPhase = content.contentPhase,
            attributes = mapOf(
                "trigger" to adoptionText(AdoptionInsertTrigger.OperationRollback.wireValue),
                "insertedLength" to adoptionInteger(normalizedGraphemeCount(token.restoredText)),
                "generatedTextFingerprint" to adoptionText(token.restoredTextFingerprint),
                "normalizationVersion" to adoptionInteger(1),
                "observationScope" to adoptionText(observationScope.wireValue),
            ),
        )
    }

    fun operationRollbackFailed(
        token: AdoptionOperationRollbackToken,
        reasonCode: String,
    ): AdoptionBatchItem = operationRollbackTerminal(token, AdoptionEventName.TextInsertFailed, reasonCode)

    fun operationRollbackUnknown(
        token: AdoptionOperationRollbackToken,
        reasonCode: String,
    ): AdoptionBatchItem = operationRollbackTerminal(token, AdoptionEventName.TextInsertUnknown, reasonCode)

    // Shared by the failed and unknown outcomes; it removes the token from the identity map just
    // as the applied path does.
    private fun operationRollbackTerminal(
        token: AdoptionOperationRollbackToken,
        eventName: AdoptionEventName,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(
            eventName == AdoptionEventName.TextInsertFailed ||
                eventName == AdoptionEventName.TextInsertUnknown,
        )
        require(reasonCode.isNotBlank())
        val state = requirePreparedOperationRollback(token)
        if (!state.resolvedOperationRollbacks.add(token.operationId)) {
            throw IllegalStateException("operation rollback already resolved")
        }
        operationRollbackStates.remove(token)
        return event(
            name = eventName,
            contentInstanceId = token.failedSegment.split.contentInstanceId,
            operationId = token.operationId,
            contentPhase = state.contentPhase,
            attributes = mapOf(
                "trigger" to adoptionText(AdoptionInsertTrigger.OperationRollback.wireValue),
                "reasonCode" to adoptionText(reasonCode),
            ),
        )
    }

    // The identity map finds the content by token reference, and that content must still hold this
    // same token for the failed segment; otherwise IllegalArgumentException is thrown.
    private fun requirePreparedOperationRollback(
        token: AdoptionOperationRollbackToken,
    ): ContentState {
        val state = operationRollbackStates[token]
            ?: throw IllegalStateException("unknown operation rollback token")
        if (state.preparedOperationRollbacks[token.failedSegment.operationId] !== token) {
            throw IllegalArgumentException("unknown operation rollback token")
        }
        return state
    }

    // Finishes a pending split once and always clears the pending split. The active content is
    // cleared too unless preserveContentForRetry is set, which only a "failed" close may ask for.
    // Example: closing as "failed" with preserve keeps the content active, so a direct send can
    // still be prepared on it.
    fun finishSplitSend(
        split: AdoptionSplitSendToken,
        closeReason: String,
        preserveContentForRetry: Boolean = false,
    ): AdoptionBatchItem {
        require(closeReason.isNotBlank())
        require(!preserveContentForRetry || closeReason == "failed") {
            "only a failed split may preserve restored content for retry"
        }
        val state = requireContent()
        require(state.pendingSplitSend === split) { "unknown split send token" }
        if (!finishedSplitOperations.add(split.sendOperationId)) {
            throw IllegalStateException("split send already finished")
        }

        return event(
            name = AdoptionEventName.SplitSendFinished,
            contentInstanceId = split.contentInstanceId,
            sendOperationId = split.sendOperationId,
            segmentCount = split.segments.size,
            contentPhase = state.contentPhase,
            attributes = mapOf("closeReason" to adoptionText(closeReason)),
        ).also {
            // These run only after the event has been built, inside also.
            state.pendingSplitSend = null
            if (!preserveContentForRetry) {
                activeContent = null
            }
        }
    }

    // Records a cancelled split that never started. It is refused while a split is pending, and it
    // draws a fresh send id instead of reusing an existing one.
    fun splitSendCancelled(
        segments: List<String>,
        closeReason: String,
    ): AdoptionBatchItem {
        val state = requireContent()
        require(segments.isNotEmpty() && segments.all { it.isNotEmpty() })
        require(closeReason.isNotBlank())
        check(state.pendingSplitSend == null) {
            "cannot cancel an active split run as a preview"
        }
        return event(
            name = AdoptionEventName.SplitSendCancelled,
            contentInstanceId = state.contentInstanceId,
            sendOperationId = nextId("split-send-cancelled"),
            contentPhase = state.contentPhase,
            attributes = mapOf("closeReason" to adoptionText(closeReason)),
        )
    }

    // These accessors all return null while no content is active.
    fun activeContentInstanceId(): String? = activeContent?.contentInstanceId
    fun activeContentRevisionId(): String? = activeContent?.contentRevisionId
    fun activeProductLifecycleRevision(): Long? =
        activeContent?.productLifecycleRevision
    fun activeContentPhase(): AdoptionContentPhase? = activeContent?.contentPhase
    fun activeContentGeneratedLength(): Int? = activeContent?.generatedLength
    fun activeContentFingerprint(): String? = activeContent?.generatedTextFingerprint

    // Ends attribution for the named active content and clears it before the event is built. It is
    // refused while a direct or split send is pending, and zero seconds is allowed. The anchor
    // depends on the phase: Preview content cites the preview impression, Final content the final
    // impression.
    fun expireActiveContent(
        contentInstanceId: String,
        expiresInSeconds: Int,
        reasonCode: String = "ttl_elapsed",
    ): AdoptionBatchItem {
        require(expiresInSeconds >= 0)
        require(reasonCode.isNotBlank())
        val state = requireContent()
        require(state.contentInstanceId == contentInstanceId) { "unknown live content" }
        check(state.pendingDirectSend == null && state.pendingSplitSend == null) {
            "cannot expire content with an operation in flight"
        }
        activeContent = null
        return event(
            name = AdoptionEventName.ContentAttributionExpired,
            contentInstanceId = state.contentInstanceId,
            contentPhase = state.contentPhase,
            attributes = mapOf(
                "attributionAnchor" to adoptionText(
                    if (state.contentPhase == AdoptionContentPhase.Preview) {
                        "actionable_preview_impression"
                    } else {
                        "final_impression"
                    },
                ),
                "expiresInSeconds" to adoptionInteger(expiresInSeconds),
                "reasonCode" to adoptionText(reasonCode),
            ),
        )
    }

    // currentLength uses the observation's override when there is one, else the grapheme count of
    // its final text. The retained ratio and anchor match are added only when known.
    private fun editSummary(
        content: ContentState,
        observation: AdoptionContentObservation,
    ): AdoptionBatchItem = event(
        name = AdoptionEventName.TextEditSummary,
        contentInstanceId = content.contentInstanceId,
        contentPhase = content.contentPhase,
        attributes = buildMap {
            put("contentMatch", adoptionText(observation.contentMatch.wireValue))
            put("normalizationVersion", adoptionInteger(observation.normalizationVersion))
            put("observationScope", adoptionText(observation.observationScope.wireValue))
            put("attributionConfidence", adoptionText(observation.attributionConfidence.wireValue))
            put("generatedLength", adoptionInteger(content.generatedLength))
            put(
                "currentLength",
                adoptionInteger(
                    observation.currentLengthOverride ?: normalizedGraphemeCount(observation.finalText),
                ),
            )
            observation.retainedRatioPermille?.let {
                put("retainedRatioPermille", adoptionInteger(it))
            }
            observation.anchorMatch?.let { put("anchorMatch", adoptionFlag(it)) }
        },
    )

    // generatedLength takes the observation's override first, then the count of
    // generatedSourceText, and only then the stored length, which is reached when the text is
    // null, as for resumed content. Example: resumed content with a stored length of 120 and no
    // override reports 120.
    private fun sendIntentAttributes(
        content: ContentState,
        observation: AdoptionContentObservation,
        generatedSourceText: String? = content.sourceText,
        generatedTextFingerprint: String? = content.generatedTextFingerprint,
    ): Map<String, AdoptionAttributeValue> = buildMap {
        put("contentMatch", adoptionText(observation.contentMatch.wireValue))
        put("observationScope", adoptionText(observation.observationScope.wireValue))
        put(
            "generatedLength",
            adoptionInteger(
                observation.generatedLengthOverride
                    ?: (generatedSourceText?.let { normalizedGraphemeCount(it) } ?: content.generatedLength),
            ),
        )
        put(
            "currentLength",
            adoptionInteger(
                observation.currentLengthOverride ?: normalizedGraphemeCount(observation.finalText),
            ),
        )
        // Omitted only when a caller passes null, because the default comes from the content's
        // non-null fingerprint.
        generatedTextFingerprint?.let { put("generatedTextFingerprint", adoptionText(it)) }
        put("normalizationVersion", adoptionInteger(observation.normalizationVersion))
        put("attributionConfidence", adoptionText(observation.attributionConfidence.wireValue))
        observation.retainedRatioPermille?.let {
            put("retainedRatioPermille", adoptionInteger(it))
        }
        observation.anchorMatch?.let { put("anchorMatch", adoptionFlag(it)) }
    }

    /**
     * Only a full-scope read with a known sourceText yields final content; otherwise the result is
     * null.
     */
    private fun AdoptionContentObservation.fullFinalContentOrNull(
        sourceText: String?,
        semantics: AdoptionCaptureSemantics,
    ): AdoptionFinalContent? =
        if (observationScope == AdoptionInputReadScope.Full && sourceText != null) {
            AdoptionFinalContent(
                sourceText,
                finalText,
                semantics,
            )
        } else {
            null
        }

    // Builds every envelope. It draws an event id, then takes the next sequence number and the
    // timestamp, so each event uses one nextId call and one now call. Items come back already
    // numbered in the order they were built.
    private fun event(
        name: AdoptionEventName,
        presentationId: String? = null,
        candidate: AdoptionCandidate? = null,
        contentInstanceId: String? = null,
        replacedContentInstanceId: String? = null,
        operationId: String? = null,
        sendOperationId: String? = null,
        segmentIndex: Int? = null,
        segmentCount: Int? = null,
        contentPhase: AdoptionContentPhase? = null,
        attributes: Map<String, AdoptionAttributeValue> = emptyMap(),
        finalContent: AdoptionFinalContent? = null,
    ): AdoptionBatchItem {
        val envelope = AdoptionEventEnvelope(
            eventId = nextId("event"),
            eventName = name,
            taskType = taskType,
            requestId = requestId,
            recordId = recordId,
            interactionId = interactionId,
            eventStreamId = eventStreamId,
            clientSequence = nextSequence++,
            eventAt = now(),
            originClient = originClient,
            context = context,
            presentationId = presentationId,
            candidateId = candidate?.candidateId,
            candidateIndex = candidate?.candidateIndex,
            contentInstanceId = contentInstanceId,
            replacedContentInstanceId = replacedContentInstanceId,
            operationId = operationId,
            sendOperationId = sendOperationId,
            segmentIndex = segmentIndex,
            segmentCount = segmentCount,
            contentPhase = contentPhase,
            attributes = attributes,
        )
        return AdoptionBatchItem(envelope, finalContent)
    }

    private fun requireContent(): ContentState =
        checkNotNull(activeContent) { "content must be inserted first" }

    /**
     * ContentState is a data class with var fields and mutable collections, so its equals and
     * hashCode change whenever it is mutated.
     */
    // Mutable per-content state: revision, generated text details, phase, pending sends
    // and the bookkeeping sets for split inserts and operation rollbacks.
    private data class ContentState(
        val contentInstanceId: String,
        var contentRevisionId: String,
        var productLifecycleRevision: Long,
        var sourceText: String?,
        var generatedLength: Int,
        var generatedTextFingerprint: String,
        var contentPhase: AdoptionContentPhase,
        var editStarted: Boolean = false,
        var lastObservation: AdoptionContentObservation? = null,
        var pendingDirectSend: AdoptionDirectSendToken? = null,
        var pendingSplitSend: AdoptionSplitSendToken? = null,
        val preparedSplitSegments: MutableMap<Int, AdoptionSplitSegmentToken> = mutableMapOf(),
        val resolvedSplitInsertOperations: MutableSet<String> = mutableSetOf(),
        val successfulSplitInsertOperations: MutableSet<String> = mutableSetOf(),
        val committedSplitSendIntentOperations: MutableSet<String> = mutableSetOf(),
        val abortedSplitSendIntentOperations: MutableSet<String> = mutableSetOf(),
        val preparedOperationRollbacks: MutableMap<String, AdoptionOperationRollbackToken> = mutableMapOf(),
        val resolvedOperationRollbacks: MutableSet<String> = mutableSetOf()
    )

    // Holds what a pending lifecycle insert needs to become active content when it settles.
    // settled changes from false to true once.
    private data class LifecycleInsertState(
        val token: AdoptionLifecycleInsertToken,
        val presentation: AdoptionLifecyclePresentationToken,
        val candidate: AdoptionCandidate?,
        val contentInstanceId: String,
        val contentRevisionId: String,
        val productLifecycleRevision: Long,
        val replacedContentInstanceId: String?,
        val sourceText: String,
        val generatedTextFingerprint: String,
        val trigger: AdoptionInsertTrigger,
        val phase: AdoptionContentPhase,
        var settled: Boolean = false
    )

    // committed, impressed, frozen and terminal each change from false to true at most once and
    // never back. hostInputContentInstanceId may be bound later by an insert.
    private data class LifecyclePresentationState(
        val token: AdoptionLifecyclePresentationToken,
        val resultCount: Int,
        val presentationKind: AdoptionPresentationKind,
        val candidates: Map<String, AdoptionCandidate>,
        var hostInputContentInstanceId: String?,
        val phase: AdoptionContentPhase,
        val finalReceived: Boolean,
        var committed: Boolean = false,
        var impressed: Boolean = false,
        var frozen: Boolean = false,
        var terminal: Boolean = false
    )

    // The same action id with a different ordinal or role counts as a different action.
    private data class ObservedActionKey(
        val actionId: String,
        val actionOrdinal: Long,
        val role: AdoptionActionRole
    )

    /**
     * Promotion keys are data classes, so they compare by all seven fields; a different timestamp or
     * fingerprint makes a distinct key.
     */
    // Identifies one observed phase promotion of a piece of generated content.
    private data class ObservedPhasePromotionKey(
        val promotionId: String,
        val contentInstanceId: String,
        val previewRevisionId: String,
        val finalRevisionId: String,
        val productLifecycleRevision: Long,
        val occurredAtUptimeMs: Long,
        val generatedTextFingerprint: String
    )

    // State of one presentation and its adoption candidates.
    private data class PresentationState(
        val presentationId: String,
        val candidates: MutableMap<String, AdoptionCandidate>,
        val hostInputContentInstanceId: String?
    )

    companion object {
        private const val OBSERVED_ACTION_PRODUCER_CAPABILITY = "android_v27_owned_span"
        private const val OBSERVED_ACTION_PROOF_POLICY = "owned-span-v1"
        private val DIRECT_ACTION_ROLES = setOf(
            AdoptionActionRole.DirectReturn,
            AdoptionActionRole.HelpReplySend,
            AdoptionActionRole.OpeningSend,
        )
        // The roles observeDirectAction accepts.
        private val DirectActionRoles = setOf(
            AdoptionActionRole.DirectReturn,
            AdoptionActionRole.HelpReplySend,
            AdoptionActionRole.OpeningSend,
        )

        // Builds a tracker for a screenshot-opening request that resumes on the opening surface
        // with a presentation already committed, reusing the resumed interaction and presentation
        // ids. No events are emitted. The returned token is the object the tracker stored, so
        // later calls must use it. The roster is checked before the tracker is created, so a bad
        // roster makes no nextId calls.
        fun resumeCommittedOpeningPresentation(
            resume: AdoptionOpeningPresentationResume,
            originClient: AdoptionOriginClient,
            context: AdoptionEventContext,
            nextId: (String) -> String = { prefix -> "$prefix-${UUID.randomUUID()}" },
            now: () -> String = { java.time.Instant.now().toString() },
            observedActionProducerCapable: Boolean = false,
        ): AdoptionResumedOpeningPresentation {
            validateOpeningResumeRoster(resume.candidates)
            val tracker = AdoptionSessionTracker(
                taskType = AdoptionTaskType.ScreenshotOpening,
                requestId = resume.requestId,
                recordId = resume.recordId,
                originClient = originClient,
                context = context,
                initialSurface = AdoptionImeSurface.Opening,
                existingInteractionId = resume.interactionId,
                observedActionProducerCapable = observedActionProducerCapable,
                nextId = nextId,
                now = now,
            )
            val presentation = AdoptionLifecyclePresentationToken(resume.presentationId)
            tracker.restoreCommittedOpeningPresentation(
                presentation,
                resume.candidates,
            )
            return AdoptionResumedOpeningPresentation(
                tracker,
                presentation,
            )
        }

        // Builds a tracker for the text keyboard surface whose active content comes from a resume
        // record. Source text is unknown, so lengths come from the stored generatedLength, and
        // direct send intents carry no final content.
        fun resumeLiveContent(
            resume: AdoptionLiveContentResume,
            originClient: AdoptionOriginClient,
            context: AdoptionEventContext,
            nextId: (String) -> String = { prefix -> "$prefix-${UUID.randomUUID()}" },
            now: () -> String = { java.time.Instant.now().toString() },
            observedActionProducerCapable: Boolean = false,
        ): AdoptionSessionTracker {
            val tracker = AdoptionSessionTracker(
                taskType = resume.taskType,
                requestId = resume.requestId,
                recordId = resume.recordId,
                originClient = originClient,
                context = context,
                initialSurface = AdoptionImeSurface.TextKeyboard,
                existingInteractionId = resume.interactionId,
                observedActionProducerCapable = observedActionProducerCapable,
                nextId = nextId,
                now = now,
            )
            tracker.activeContent = ContentState(
                resume.contentInstanceId,
                resume.contentRevisionId,
                resume.productLifecycleRevision,
                null,
                resume.generatedLength,
                resume.generatedTextFingerprint,
                resume.contentPhase,
            )
            return tracker
        }

        // The roster must be non-empty, its ids unique, and its indexes equal to 0, 1, 2 and so on
        // in list order. Example: indexes [0, 2] fail because they must equal [0, 1].
        private fun validateOpeningResumeRoster(candidates: List<AdoptionCandidate>) {
            require(candidates.isNotEmpty()) { "opening resume roster must not be empty" }
            require(
                candidates.map(AdoptionCandidate::candidateId)
                    .distinct()
                    .size == candidates.size,
            ) { "opening resume candidate ids must be unique" }
            require(
                candidates.map(AdoptionCandidate::candidateIndex) ==
                    candidates.indices.toList(),
            ) { "opening resume candidate indices must be contiguous and ordered" }
        }
    }
}

/**
 * Every length attribute in the tracker is counted through this function.
 */
fun normalizedGraphemeCount(value: String): Int =
    AdoptionV2TextNormalization.graphemeCount(value)
