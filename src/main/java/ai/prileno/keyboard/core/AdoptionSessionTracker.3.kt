package ai.prileno.keyboard.core

/**
 * Records the adoption lifecycle: shown presentations, pending inserts and the content most
 * recently applied. nextId is called with a kind label ("presentation", "content", "insert") and
 * each call must yield a fresh id.
 */
class AdoptionSessionTracker(
    private val nextId: (String) -> String,
) {
    private var presentation: PresentationState? = null
    private val lifecyclePresentations = mutableMapOf<String, LifecyclePresentationState>()
    private val lifecycleInsertions = mutableMapOf<String, LifecycleInsertState>()
    private var activeContent: ContentState? = null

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
        // The same fingerprint is echoed in the Applied event, so the "hmac:v1:" prefix is
        // enforced up front rather than at settle time.
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        requireCanonicalProductIdentity(
            productContentInstanceId,
            productContentRevisionId,
            productLifecycleRevision,
        )
        val state = requireLifecyclePresentation(presentation)
        // A terminal presentation takes no new inserts. Inserts prepared earlier can still be
        // settled, because settling never looks at the presentation's state.
        check(!state.terminal) { "presentation is terminal" }
        val candidate = candidateId?.let {
            // A candidate id is accepted only if it was shown in this presentation.
            state.candidates[it] ?: throw IllegalStateException("candidate was not shown in this presentation")
        }
        if (
            trigger == AdoptionInsertTrigger.CandidateSelection ||
            trigger == AdoptionInsertTrigger.CandidateReplacement
        ) {
            // Selection-style triggers need both a shown candidate and a prior impression. Other
            // triggers may pass no candidate at all.
            require(candidate != null)
            require(state.impressed) { "candidate must be impressed before selection" }
        }
        val contentId = when (trigger) {
            // Only automatic generation reuses the host-input content instance. Every other
            // trigger gets a fresh instance unless the product tuple supplies one.
            AdoptionInsertTrigger.AutomaticGeneration ->
                productContentInstanceId ?: state.hostInputContentInstanceId ?: nextId("content")

            else -> productContentInstanceId ?: nextId("content")
        }
        // A host-input presentation stays bound to a single content instance.
        if (state.presentationKind == AdoptionPresentationKind.HostInput) {
            // The first insert binds the content instance, and any later insert with a different
            // one is rejected.
            require(state.hostInputContentInstanceId == null || state.hostInputContentInstanceId == contentId)
            state.hostInputContentInstanceId = contentId
        }
        val insert = AdoptionLifecycleInsertToken(nextId("insert"))
        // Without a product tuple, the revision id falls back to the instance id and the lifecycle
        // revision to 1. replacedContentInstanceId is captured now, not at settle time.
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
        // put returns the previous entry, so a reused operation id fails here instead of
        // overwriting a pending insert.
        check(lifecycleInsertions.put(insert.operationId, insertState) == null)
        // When a candidate is involved, CandidateSelected always comes before TextInsertRequested.
        val events = buildList {
            if (candidate != null) {
                add(
                    event(
                        name = AdoptionEventName.CandidateSelected,
                        presentationId = state.token.presentationId,
                        candidate = candidate,
                        contentInstanceId = contentId,
                        replacedContentInstanceId = insertState.replacedContentInstanceId,
                        phase = state.phase,
                        extraAttributes = candidate.candidateStyle?.let { mapOf("candidateStyle" to adoptionText(it)) }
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
                    phase = state.phase,
                    extraAttributes = mapOf("trigger" to adoptionText(trigger.wireValue)) + attributes,
                )
            )
        }
        return AdoptionPreparedLifecycleInsert(
            token = insert,
            presentation = state.token,
            events = events,
        )
    }

    fun settleLifecycleInsertion(
        token: AdoptionLifecycleInsertToken,
        resolution: AdoptionLifecycleInsertResolution,
        observationScope: AdoptionInputReadScope,
        reasonCode: String? = null,
    ): AdoptionBatchItem {
        // Lookup is by identity, so only the exact token object returned by prepare can settle.
        // Another token carrying the same operation id is rejected.
        val state = lifecycleInsertions[token.operationId]?.takeIf { it.token === token }
            ?: throw IllegalStateException("unknown insert token")
        check(!state.settled) { "insertion already settled" }
        // Applied needs an observation scope other than None and no reason code. Every other
        // resolution needs a non-blank reason code.
        if (resolution == AdoptionLifecycleInsertResolution.Applied) {
            require(observationScope != AdoptionInputReadScope.None)
            require(reasonCode == null)
        } else {
            require(!reasonCode.isNullOrBlank())
        }
        // The token is consumed for every resolution. activeContent is replaced only on Applied,
        // and a rejected insert leaves the previous content active.
        state.settled = true
        if (resolution == AdoptionLifecycleInsertResolution.Applied) {
            activeContent = ContentState(
                contentInstanceId = state.contentInstanceId,
                contentRevisionId = state.contentRevisionId,
                productLifecycleRevision = state.productLifecycleRevision,
                sourceText = state.sourceText,
                length = state.sourceText.normalizedGraphemeCount(),
                fingerprint = state.generatedTextFingerprint,
                phase = state.phase,
            )
        }
        return event(
            name = resolution.eventName,
            presentationId = state.presentation.presentationId,
            candidate = state.candidate,
            contentInstanceId = state.contentInstanceId,
            replacedContentInstanceId = state.replacedContentInstanceId,
            operationId = token.operationId,
            phase = state.phase,
            extraAttributes = buildMap {
                put("trigger", adoptionText(state.trigger.wireValue))
                if (resolution == AdoptionLifecycleInsertResolution.Applied) {
                    // The length counts normalized graphemes of sourceText, which matches
                    // normalizationVersion 1 below.
                    put("insertedLength", adoptionInteger(state.sourceText.normalizedGraphemeCount()))
                    put("generatedTextFingerprint", adoptionText(state.generatedTextFingerprint))
                    put("normalizationVersion", adoptionInteger(1))
                    put("observationScope", adoptionText(observationScope.wireValue))
                } else {
                    put("reasonCode", adoptionText(requireNotNull(reasonCode)))
                }
            },
        )
    }

    fun discardLifecyclePresentation(
        token: AdoptionLifecyclePresentationToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(reasonCode.isNotBlank())
        val state = requireLifecyclePresentation(token)
        check(!state.terminal) { "presentation is terminal" }
        // terminal is set only once, so any later discard, abort or close on this token fails the
        // check.
        state.terminal = true
        return event(
            AdoptionEventName.ResultDiscarded,
            extraAttributes = mapOf(
                "discardReason" to adoptionText(reasonCode),
                "resultCount" to adoptionInteger(state.resultCount),
            ),
        )
    }

    fun abortPreviewPresentation(
        token: AdoptionLifecyclePresentationToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        require(reasonCode.isNotBlank())
        val state = requireLifecyclePresentation(token)
        // Abort applies only to a preview already bound to a content instance, since the event
        // carries that instance id.
        require(state.phase == AdoptionContentPhase.Preview)
        require(state.hostInputContentInstanceId != null)
        check(!state.terminal) { "presentation is terminal" }
        state.terminal = true
        return event(
            name = AdoptionEventName.ResultPresentationAborted,
            presentationId = token.presentationId,
            contentInstanceId = state.hostInputContentInstanceId,
            phase = AdoptionContentPhase.Preview,
            extraAttributes = mapOf("abortReason" to adoptionText(reasonCode)),
        )
    }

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
        // frozen is set after the impression is built. If building the impression throws, the
        // preview stays unfrozen and can be frozen again.
        state.frozen = true
        return impression
    }

    fun closeResultLifecycle(
        token: AdoptionLifecyclePresentationToken,
        eventName: AdoptionEventName,
        reasonCode: String,
    ): AdoptionBatchItem {
        // Only these four events may close a result. reasonCode must be non-blank for all of them,
        // but only Dismissed and ContextLost emit it.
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
            extraAttributes = when (eventName) {
                AdoptionEventName.ResultRegenerated,
                AdoptionEventName.ResultReset -> emptyMap()

                AdoptionEventName.ResultDismissed -> mapOf("closeReason" to adoptionText(reasonCode))
                // Dismissed and ContextLost carry the reason under different keys: "closeReason"
                // and "reasonCode".
                AdoptionEventName.ResultContextLost -> mapOf("reasonCode" to adoptionText(reasonCode))
                else -> error("unsupported result close event")
            },
        )
    }

    /**
     * True only when the stored state holds this exact token object, not merely the same id.
     */
    fun lifecyclePresentationExists(token: AdoptionLifecyclePresentationToken): Boolean =
        lifecyclePresentations[token.presentationId]?.token === token

    private fun requireLifecyclePresentation(
        token: AdoptionLifecyclePresentationToken,
    ): LifecyclePresentationState {
        return lifecyclePresentations[token.presentationId]?.takeIf { it.token === token }
            ?: throw IllegalStateException("unknown presentation token")
    }

    private fun validatePresentation(resultCount: Int, candidates: List<AdoptionCandidate>) {
        require(resultCount >= 1)
        require(candidates.map { it.candidateId }.distinct().size == candidates.size)
        require(candidates.map { candidate -> candidate.candidateIndex }.distinct().size == candidates.size)
        // Candidates are optional, but when present there must be exactly one per result. For
        // example, resultCount 3 with 2 candidates is rejected.
        require(candidates.isEmpty() || candidates.size == resultCount)
    }

    private fun requireCanonicalProductIdentity(
        contentInstanceId: String?,
        contentRevisionId: String?,
        lifecycleRevision: Long?,
    ) {
        // Counts the non-null parts of the tuple. An instance and revision id with a null
        // lifecycle revision counts 2 and is rejected.
        val supplied = listOf(contentInstanceId, contentRevisionId, lifecycleRevision)
            .count { it != null }
        require(supplied == 0 || supplied == 3) {
            "canonical product identity must be supplied as one complete tuple"
        }
        require(contentInstanceId == null || contentInstanceId.isNotBlank())
        require(contentRevisionId == null || contentRevisionId.isNotBlank())
        require(lifecycleRevision == null || lifecycleRevision >= 1)
    }

    fun resultShown(
        resultCount: Int,
        presentationKind: AdoptionPresentationKind,
        candidates: List<AdoptionCandidate> = emptyList(),
    ): List<AdoptionBatchItem> {
        require(resultCount >= 1)
        require(candidates.map { it.candidateId }.distinct().size == candidates.size)
        require(candidates.map { candidate -> candidate.candidateIndex }.distinct().size == candidates.size)
        require(candidates.isEmpty() || candidates.size == resultCount)

        // The presentation id is drawn before the host-input content id, so the order of nextId
        // calls is fixed.
        val nextPresentationId = nextId("presentation")
        val hostInputContentInstanceId =
            if (presentationKind == AdoptionPresentationKind.HostInput) nextId("content")
            else null
        presentation = PresentationState(
            presentationId = nextPresentationId,
            candidates = candidates.associateBy { it.candidateId },
            hostInputContentInstanceId = hostInputContentInstanceId,
        )
        // Events are emitted in this order: final received, committed, impression, candidate
        // impressions, then the optional capability event.
        val impression = buildList {
            add(
                event(
                    name = AdoptionEventName.ResultFinalReceived,
                    extraAttributes = mapOf("resultCount" to adoptionInteger(resultCount)),
                )
            )
            add(
                event(
                    name = AdoptionEventName.ResultPresentationCommitted,
                    presentationId = nextPresentationId,
                    contentInstanceId = hostInputContentInstanceId,
                    extraAttributes = mapOf(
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
                    extraAttributes = mapOf(
                        "presentationKind" to adoptionText(presentationKind.wireValue),
                        "resultCount" to adoptionInteger(resultCount),
                    ),
                )
            )
            // Candidate impressions follow candidateIndex order, whatever order the caller passed
            // them in.
            candidates.sortedBy { it.candidateIndex }.forEach { candidate ->
                add(
                    event(
                        AdoptionEventName.CandidateImpression,
                        nextPresentationId,
                        candidate,
                        extraAttributes = candidate.candidateStyle
                            ?.let { mapOf("candidateStyle" to adoptionText(it)) }
                            ?: emptyMap(),
                    )
                )
            }
            observeObservedActionProducerCapability()?.let { add(it) }
        }
        return impression
    }

}
