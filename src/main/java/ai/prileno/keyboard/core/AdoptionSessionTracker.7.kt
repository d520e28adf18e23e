package ai.prileno.keyboard.core

import java.util.IdentityHashMap
import java.util.UUID

/**
 * Tracks one request's adoption events. Every event goes on one stream whose sequence numbers
 * start at zero. Ids come from nextId and timestamps from now, so tests can inject deterministic
 * ones.
 */
class AdoptionSessionTracker private constructor(
    private val taskType: AdoptionTaskType,
    private val requestId: String,
    private val recordId: String,
    private val originClient: AdoptionOriginClient,
    private val context: AdoptionEventContext,
    initialSurface: AdoptionImeSurface,
    private val interactionId: String,
    private val observedActionProducerCapable: Boolean,
    private val nextId: (String) -> String,
    private val now: () -> String,
) {
    private var activeContent: ContentState? = null
    /**
     * The stream id is drawn once per tracker, so every event from this instance shares it.
     */
    private val eventStreamId: String = nextId("event-stream")
    /**
     * This is post-incremented in event(), so events are numbered 0, 1, 2 and so on. Checks that
     * throw before event() is called do not consume a number.
     */
    private var nextSequence: Long = 0L
    /**
     * Holds the sendOperationId of each finished split, so a split cannot be finished twice even
     * after its token is cleared.
     */
    private val finishedSplitOperations: MutableSet<String> = mutableSetOf()

    // Rollback tokens are matched by identity, not by value.
    private val operationRollbackStates =
        IdentityHashMap<AdoptionOperationRollbackToken, ContentState>()

    /**
     * Closes a prepared rollback as failed or unknown, and only once per operationId. The token is
     * then dropped, so any later lookup of it throws.
     */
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
        // The set membership is checked before the token is removed. A second resolution of the
        // same operation throws even if it comes through a different token.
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

    private fun requirePreparedOperationRollback(
        token: AdoptionOperationRollbackToken,
    ): ContentState {
        val state = operationRollbackStates[token]
            ?: throw IllegalStateException("unknown operation rollback token")
        // Identity comparison: an equal but distinct token for the same failed segment is
        // rejected.
        if (state.preparedOperationRollbacks[token.failedSegment.operationId] !== token) {
            throw IllegalArgumentException("unknown operation rollback token")
        }
        return state
    }

    fun finishSplitSend(
        split: AdoptionSplitSendToken,
        closeReason: String,
        preserveContentForRetry: Boolean = false,
    ): AdoptionBatchItem {
        require(closeReason.isNotBlank())
        // Only a close reason of exactly "failed" may keep the content for a retry. Any other
        // reason combined with preserveContentForRetry throws.
        require(!preserveContentForRetry || closeReason == "failed") {
            "only a failed split may preserve restored content for retry"
        }
        val state = requireContent()
        require(state.pendingSplitSend === split) { "unknown split send token" }
        // The duplicate check comes before event(), so a repeated finish neither emits an event
        // nor advances the sequence.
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
            // Cleared only after the event is built, so the event still carries this split's
            // phase. When content is preserved, the same content stays active without a pending
            // split.
            state.pendingSplitSend = null
            if (!preserveContentForRetry) {
                activeContent = null
            }
        }
    }

    fun splitSendCancelled(
        segments: List<String>,
        closeReason: String,
    ): AdoptionBatchItem {
        val state = requireContent()
        require(segments.isNotEmpty() && segments.all { it.isNotEmpty() })
        require(closeReason.isNotBlank())
        // A cancellation is only valid while no split run is pending. It receives a fresh send
        // operation id instead of reusing one.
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

    fun activeContentInstanceId(): String? = activeContent?.contentInstanceId
    fun activeContentRevisionId(): String? = activeContent?.contentRevisionId
    fun activeProductLifecycleRevision(): Long? =
        activeContent?.productLifecycleRevision
    fun activeContentPhase(): AdoptionContentPhase? = activeContent?.contentPhase
    fun activeContentGeneratedLength(): Int? = activeContent?.generatedLength
    fun activeContentFingerprint(): String? = activeContent?.generatedTextFingerprint

    fun expireActiveContent(
        contentInstanceId: String,
        expiresInSeconds: Int,
        reasonCode: String = "ttl_elapsed",
    ): AdoptionBatchItem {
        require(expiresInSeconds >= 0)
        require(reasonCode.isNotBlank())
        val state = requireContent()
        require(state.contentInstanceId == contentInstanceId) { "unknown live content" }
        // Expiry is refused while a direct or split send is pending, so an in-flight operation
        // never loses its content.
        check(state.pendingDirectSend == null && state.pendingSplitSend == null) {
            "cannot expire content with an operation in flight"
        }
        // The content is detached before the event is built. The event reads the captured state,
        // so it still reports the expired instance and phase.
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
        // The fingerprint is omitted rather than sent as empty when unknown.
        generatedTextFingerprint?.let { put("generatedTextFingerprint", adoptionText(it)) }
        put("normalizationVersion", adoptionInteger(observation.normalizationVersion))
        put("attributionConfidence", adoptionText(observation.attributionConfidence.wireValue))
        observation.retainedRatioPermille?.let {
            put("retainedRatioPermille", adoptionInteger(it))
        }
        observation.anchorMatch?.let { put("anchorMatch", adoptionFlag(it)) }
    }

    /**
     * Only a full-scope read yields final content. In that case sourceText must be non-null, or
     * requireNotNull throws.
     */
    private fun AdoptionContentObservation.fullFinalContentOrNull(
        sourceText: String?,
        semantics: AdoptionCaptureSemantics,
    ): AdoptionFinalContent? =
        if (observationScope == AdoptionInputReadScope.Full) {
            AdoptionFinalContent(
                requireNotNull(sourceText),
                finalText,
                semantics,
            )
        } else {
            null
        }

    /**
     * Each call draws a new event id and the next sequence number, so build an event only once its
     * preconditions have passed.
     */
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
            name = name,
            taskType = taskType,
            requestId = requestId,
            recordId = recordId,
            interactionId = interactionId,
            eventStreamId = eventStreamId,
            eventSequence = nextSequence++,
            occurredAtMillis = now(),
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

    companion object {
        fun resumeCommittedOpeningPresentation(
            resume: AdoptionOpeningPresentationResume,
            originClient: AdoptionOriginClient,
            context: AdoptionEventContext,
            nextId: (String) -> String = { prefix -> "$prefix-${UUID.randomUUID()}" },
            now: () -> String = { java.time.Instant.now().toString() },
            observedActionProducerCapable: Boolean = false,
        ): AdoptionResumedOpeningPresentation {
            // The roster is validated before the tracker exists, so an invalid resume creates no
            // tracker and draws no stream id.
            validateOpeningResumeRoster(resume.candidates)
            val tracker = AdoptionSessionTracker(
                taskType = AdoptionTaskType.ScreenshotOpening,
                requestId = resume.requestId,
                recordId = resume.recordId,
                originClient = originClient,
                context = context,
                initialSurface = AdoptionImeSurface.Opening,
                interactionId = resume.interactionId,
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
                interactionId = resume.interactionId,
                observedActionProducerCapable = observedActionProducerCapable,
                nextId = nextId,
                now = now,
            )
            // Resumed live content starts with no pending send or split, so the next operation can
            // begin at once.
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

        /**
         * Ids must be unique, and indices must be exactly 0..n-1 in list order. For example,
         * [0,1,2] passes, while [1,2,3] and [0,2,1] are rejected.
         */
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
