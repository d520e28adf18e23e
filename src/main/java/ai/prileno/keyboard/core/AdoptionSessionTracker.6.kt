package ai.prileno.keyboard.core

import java.util.IdentityHashMap

/**
 * Tracks one active content at a time through direct and split sends. Each step checks that the
 * previous step was recorded. nextId receives a kind label ("split-send", "split-segment",
 * "operation-rollback") and returns an id.
 */
class AdoptionSessionTracker(
    private val nextId: (String) -> String,
) {
    private var activeContent: ContentState? = null
    /**
     * These operation sets belong to the tracker, not to a ContentState, so their ids persist
     * after activeContent changes. The per-content sets live on ContentState.
     */
    private val dispatchedDirectOperations = mutableSetOf<String>()
    private val verifiedDirectOperations = mutableSetOf<String>()
    private val dispatchedSplitOperations = mutableSetOf<String>()
    private val verifiedSplitOperations = mutableSetOf<String>()
    private val failedSplitOperations = mutableSetOf<String>()
    /**
     * Keyed by reference identity, so only the exact token instance returned by
     * prepareOperationRollback matches; an equal but separate instance never does. Each entry maps
     * the token to the content it was prepared against and is removed once the rollback is
     * applied.
     */
    private val operationRollbackStates = IdentityHashMap<AdoptionOperationRollbackToken, ContentState>()

    fun directSendVerified(
        token: AdoptionDirectSendToken,
        verification: AdoptionVerification,
        verificationConfigVersion: Int,
        verificationWindowMs: Int,
        reasonCode: String?,
    ): AdoptionBatchItem {
        val content = requireContent()
        // Identity check: only the token instance currently pending on the active content is
        // accepted, so a token from earlier content or a rebuilt copy is rejected.
        require(content.pendingDirectSend === token) { "unknown direct send token" }
        require(token.operationId in dispatchedDirectOperations) {
            "dispatch must be recorded first"
        }
        // add returns false for an id already present, so a second verification throws instead of
        // emitting a duplicate event.
        check(verifiedDirectOperations.add(token.operationId)) {
            "direct send verification already recorded"
        }
        val item = event(
            event = AdoptionEventName.SendVerification,
            contentInstanceId = token.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.sendOperationId,
            segmentIndex = 0,
            segmentCount = 1,
            contentPhase = content.contentPhase,
            attributes = buildMap {
                // reasonCode is added only when non-null, so a null reason leaves the key absent
                // rather than empty.
                put("verification", adoptionText(verification.wireValue))
                put("verificationConfigVersion", adoptionInteger(verificationConfigVersion))
                put("verificationWindowMs", adoptionInteger(verificationWindowMs))
                reasonCode?.let { put("reasonCode", adoptionText(it)) }
            },
        )
        content.pendingDirectSend = null
        // Only Confirmed ends the active content. Any other result keeps it active with no pending
        // direct send, so a new direct or split send can still be prepared.
        if (verification == AdoptionVerification.Confirmed) activeContent = null
        return item
    }

    fun prepareSplitSend(segments: List<String>): AdoptionPreparedSplitSend {
        val content = requireContent()
        // Fewer than two segments, or any empty segment, throws IllegalArgumentException.
        require(segments.size >= 2)
        require(segments.all { it.isNotEmpty() })
        // A content holds at most one pending send, direct or split.
        check(content.pendingSplitSend == null) { "split send already prepared for active content" }
        check(content.pendingDirectSend == null) { "direct send already prepared for active content" }
        // toList() copies the segments, so later changes to the caller's list do not reach the
        // token.
        val split = AdoptionSplitSendToken(
            contentInstanceId = content.contentInstanceId,
            sendOperationId = nextId("split-send"),
            segments = segments.toList(),
        )
        // Must be set before the segment-zero call, because prepareSplitSegmentInsertionState
        // requires content.pendingSplitSend === split.
        content.pendingSplitSend = split
        val first = prepareSplitSegmentInsertionState(
            content = content,
            split = split,
            segmentIndex = 0,
        )
        // Events are ordered: SplitSendStarted first, then the insert request for segment zero.
        return AdoptionPreparedSplitSend(
            split = split,
            firstSegment = first,
            events = listOf(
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

    fun prepareSplitSegmentInsertion(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
    ): AdoptionPreparedSplitSegment {
        val content = requireContent()
        // Index 0 is always prepared by prepareSplitSend, so this accepts only later indices.
        require(segmentIndex > 0) { "segment zero is prepared with its parent split" }
        val segment = prepareSplitSegmentInsertionState(
            content = content,
            split = split,
            segmentIndex = segmentIndex,
        )
        return AdoptionPreparedSplitSegment(
            segment = segment,
            events = listOf(splitSegmentInsertRequested(content, segment)),
        )
    }

    private fun prepareSplitSegmentInsertionState(
        content: ContentState,
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
    ): AdoptionSplitSegmentToken {
        require(content.pendingSplitSend === split) { "unknown split send token" }
        require(segmentIndex in split.segments.indices)
        // Indices need not be prepared in order; only a repeated index is rejected. For segments
        // ["a", "b", "c"], index 0 comes from prepareSplitSend, then 1 and 2 may follow in either
        // order, each event carrying segmentCount 3.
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
            event = AdoptionEventName.TextInsertRequested,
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

    private fun splitSegmentInsertTerminal(
        segment: AdoptionSplitSegmentToken,
        eventName: AdoptionEventName,
        reasonCode: String,
    ): AdoptionBatchItem {
        // Only the failed and unknown outcomes go through here; success goes through
        // splitSegmentInserted.
        require(eventName == AdoptionEventName.TextInsertFailed || eventName == AdoptionEventName.TextInsertUnknown)
        require(reasonCode.isNotBlank())
        val content = requirePreparedSplitSegment(segment)
        // The same set is filled by splitSegmentInserted, so each segment gets exactly one
        // outcome: inserted, failed or unknown. A second outcome throws IllegalStateException.
        check(content.resolvedSplitInsertOperations.add(segment.operationId)) {
            "split segment insertion already resolved"
        }
        return event(
            event = eventName,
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
        // Only the "hmac:v1:" prefix is checked, not the rest of the fingerprint.
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        require(observationScope != AdoptionInputReadScope.None)
        val content = requirePreparedSplitSegment(token)
        check(content.resolvedSplitInsertOperations.add(token.operationId)) {
            "split segment insertion already resolved"
        }
        // Only ids recorded here can go on to a send intent.
        content.successfulSplitInsertOperations += token.operationId
        return event(
            event = AdoptionEventName.TextInserted,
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

    /**
     * Allowed only after a successful insertion of this segment, and at most once per segment. The
     * full-final-content snapshot is built from this segment's own text, not the whole split.
     */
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
            event = AdoptionEventName.SplitSegmentSendIntentCommitted,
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
            fullFinalContent = fullFinalContentOrNull(
                observation = observation,
                sourceText = token.split.segments[token.segmentIndex],
                semantics = AdoptionCaptureSemantics.SplitSegmentSnapshot,
            ),
        )
    }

    /**
     * Requires a committed send intent that has not been aborted, and records dispatch at most
     * once.
     */
    fun splitSegmentDispatched(
        token: AdoptionSplitSegmentToken,
        result: AdoptionDispatchResult,
    ): AdoptionBatchItem {
        val content = requirePreparedSplitSegment(token)
        require(token.operationId in content.committedSplitSendIntentOperations) {
            "split segment send intent must be committed first"
        }
        // Dispatch and abort exclude each other. Dispatch ids are tracked across contents, while
        // abort ids are tracked per content.
        require(token.operationId !in content.abortedSplitSendIntentOperations) {
            "split segment dispatch already aborted"
        }
        check(dispatchedSplitOperations.add(token.operationId)) {
            "split segment dispatch already recorded"
        }
        return event(
            event = AdoptionEventName.SplitSegmentSendDispatched,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf("dispatchResult" to adoptionText(result.wireValue)),
        )
    }

    fun splitSegmentDispatchAborted(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        val content = requirePreparedSplitSegment(token)
        require(reasonCode.isNotBlank())
        require(token.operationId in content.committedSplitSendIntentOperations) {
            "split segment send intent must be committed first"
        }
        // Once a dispatch is recorded it can no longer be aborted.
        require(token.operationId !in dispatchedSplitOperations) {
            "split segment dispatch already recorded"
        }
        check(content.abortedSplitSendIntentOperations.add(token.operationId)) {
            "split segment dispatch already aborted"
        }
        return event(
            event = AdoptionEventName.SendDispatchAborted,
            contentInstanceId = token.split.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.split.sendOperationId,
            segmentIndex = token.segmentIndex,
            segmentCount = token.split.segments.size,
            contentPhase = content.contentPhase,
            attributes = mapOf("reasonCode" to adoptionText(reasonCode)),
        )
    }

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
        // Only Failed is remembered, and prepareOperationRollback accepts only segments recorded
        // here.
        if (verification == AdoptionVerification.Failed) failedSplitOperations += token.operationId
        return event(
            event = AdoptionEventName.SplitSegmentSendResult,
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

    fun prepareOperationRollback(
        failedSegment: AdoptionSplitSegmentToken,
        restoredText: String,
        restoredTextFingerprint: String,
    ): AdoptionPreparedOperationRollback {
        val content = requirePreparedSplitSegment(failedSegment)
        require(restoredText.isNotEmpty()) { "rollback text must not be empty" }
        require(restoredTextFingerprint.startsWith("hmac:v1:"))
        // failedSplitOperations is held only in memory, so a failure recorded before a process
        // restart is not known here.
        require(failedSegment.operationId in failedSplitOperations) {
            "rollback requires a current-process known failed segment"
        }
        // At most one rollback can be prepared per failed segment.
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
        // Registered so the same token instance can later be resolved to this content.
        operationRollbackStates[token] = content
        // The rollback's insert request has the failed segment's contentInstanceId but no
        // sendOperationId or segment index and count, so it is reported apart from the split.
        return AdoptionPreparedOperationRollback(
            token = token,
            events = listOf(
                event(
                    event = AdoptionEventName.TextInsertRequested,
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

    fun operationRollbackApplied(
        token: AdoptionOperationRollbackToken,
        observationScope: AdoptionInputReadScope,
    ): AdoptionBatchItem {
        require(observationScope != AdoptionInputReadScope.None)
        val content = requirePreparedOperationRollback(token)
        // A rollback resolves once. After resolution the identity-map entry is dropped for this
        // token.
        check(content.resolvedOperationRollbacks.add(token.operationId)) {
            "operation rollback already resolved"
        }
        operationRollbackStates.remove(token)
        // The restored text's fingerprint is reported under the generatedTextFingerprint key.
        // insertedLength is the normalized grapheme count of the restored text.
        return event(
            event = AdoptionEventName.TextInserted,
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
}
