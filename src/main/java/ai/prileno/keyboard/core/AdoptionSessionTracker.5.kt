package ai.prileno.keyboard.core

/**
 * Records adoption events for direct and split sends of the active content. It drops duplicates
 * using the sets below. When observedActionProducerCapable is false, the split methods return an
 * empty list before any validation runs.
 */
class AdoptionSessionTracker(
    private val observedActionProducerCapable: Boolean,
    private val nextId: (String) -> String,
) {
    /**
     * Entries are added to these private sets and never removed, so an id or key is remembered for
     * the tracker's lifetime.
     */
    private val dispatchedDirectOperations = mutableSetOf<String>()
    private val abortedDirectOperations = mutableSetOf<String>()
    private val observedDirectActions = mutableSetOf<ObservedActionKey>()
    private val observedSplitVerifications = mutableSetOf<ObservedActionKey>()

    fun observeSplitAction(
        action: AdoptionObservedAction,
        observation: AdoptionContentObservation,
    ): List<AdoptionBatchItem> {
        // This returns before the require checks, so invalid split input passes silently when the
        // producer is not capable.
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
        // The role is part of the key, so an Insert and a Return sharing actionId and ordinal are
        // tracked separately.
        val key = ObservedActionKey(action.actionId, action.actionOrdinal, action.role)
        // A repeated observation yields an empty list rather than an error. The key set is named
        // for direct actions but holds split actions here.
        if (key in observedDirectActions) return emptyList()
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
                    eventName = AdoptionEventName.SplitSegmentInsertObserved,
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
                // The ordering check applies only to FullSegment authority, and equal times fail.
                // For example, proof 100 with host invocation 100 is rejected, while 99 passes.
                require(
                    authority != AdoptionObservationAuthority.FullSegment ||
                        proofTime < action.hostInvokingAtUptimeMs
                ) { "full-segment proof must precede host invocation" }
                listOf(
                    event(
                        eventName = AdoptionEventName.SplitSegmentSendIntentObserved,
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
                        eventName = AdoptionEventName.SplitSegmentSendDispatchObserved,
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
        // The key is recorded only after every require has passed. A rejected observation can
        // therefore be retried with corrected input.
        observedDirectActions += key
        return items
    }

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
        // Confirmed is rejected here, so the Confirmed branch below never runs. It exists only to
        // make the when exhaustive.
        require(verification != AdoptionVerification.Confirmed) {
            "split verification cannot claim confirmed before FullSegment proof is enabled"
        }
        val content = requireContent()
        require(content.contentInstanceId == action.contentInstanceId) {
            "observed split verification does not belong to active content"
        }
        val key = ObservedActionKey(action.actionId, action.actionOrdinal, action.role)
        // Verifications use their own set, so a Return that was already observed as an action can
        // still get one verification event.
        if (key in observedSplitVerifications) return emptyList()
        val reason = when (verification) {
            AdoptionVerification.Failed -> AdoptionObservationReason.None
            AdoptionVerification.Unverifiable -> AdoptionObservationReason.ProofMissing
            AdoptionVerification.Confirmed -> error("confirmed split verification is not enabled")
        }
        val items = listOf(
            event(
                eventName = AdoptionEventName.SplitSegmentSendVerificationObserved,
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

    fun observeSplitTerminalBatch(
        insertAction: AdoptionObservedAction?,
        returnAction: AdoptionObservedAction,
        observation: AdoptionContentObservation,
        verification: AdoptionVerification,
    ): List<AdoptionBatchItem> {
        if (!observedActionProducerCapable) return emptyList()
        require(returnAction.role == AdoptionActionRole.SplitReturn)
        require(verification != AdoptionVerification.Confirmed)
        // Failed verification may carry any authority except FullSegment.
        require(
            verification != AdoptionVerification.Failed ||
                observation.observationAuthority != AdoptionObservationAuthority.FullSegment
        ) { "failed split verification cannot publish FullSegment authority" }
        // The Insert is optional. When present, it must match the Return on every identity field,
        // or require throws IllegalArgumentException.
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
            // The first clause keeps the +1 from overflowing. The Return's epoch must be exactly
            // one above the Insert's, for example Insert 41 and Return 42.
            require(
                insertAction.productMutationEpoch < Long.MAX_VALUE &&
                    insertAction.productMutationEpoch + 1L ==
                    returnAction.productMutationEpoch
            )
        }
        // Items are emitted in the order Insert, Return, then verification. Each call drops keys
        // it has already seen, so rerunning a batch returns only the items not yet emitted.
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

    /**
     * Each split field must be non-null, or requireNotNull throws IllegalArgumentException.
     */
    private fun observedSplitIdentityAttributes(
        action: AdoptionObservedAction,
    ): Map<String, AdoptionAttributeValue> = mapOf(
        "splitRunId" to adoptionText(requireNotNull(action.splitRunId)),
        "manifestDigest" to adoptionText(requireNotNull(action.manifestDigest)),
        "segmentRevisionId" to adoptionText(requireNotNull(action.segmentRevisionId)),
        "editorFenceId" to adoptionText(requireNotNull(action.editorFenceId)),
    )

    /**
     * A Rejected or Unknown host outcome overrides the caller's reason. Only Issued keeps the
     * fallback.
     */
    private fun observedDispatchReason(
        action: AdoptionObservedAction,
        fallback: AdoptionObservationReason,
    ): AdoptionObservationReason = when (action.hostOutcome) {
        AdoptionObservedHostOutcome.Rejected -> AdoptionObservationReason.DispatchRejected
        AdoptionObservedHostOutcome.Unknown -> AdoptionObservationReason.DispatchUnknown
        AdoptionObservedHostOutcome.Issued -> fallback
    }

    fun prepareDirectSend(
        observation: AdoptionContentObservation,
    ): AdoptionPreparedDirectSend {
        val content = requireContent()
        // The observation is stored before the checks below, so it is kept even when a pending
        // send makes them throw.
        content.lastObservation = observation
        // Only one send, direct or split, may be pending per content at a time.
        check(content.pendingDirectSend == null) {
            "direct send already prepared for active content"
        }
        check(content.pendingSplitSend == null) {
            "split send already prepared for active content"
        }
        // Each prepare draws two ids, the operation id first.
        val operationId = nextId("send-segment")
        val sendOperationId = nextId("send")
        val token = AdoptionDirectSendToken(
            contentInstanceId = content.contentInstanceId,
            operationId = operationId,
            sendOperationId = sendOperationId,
        )
        val items = buildList {
            // The edit summary precedes the intent only when an edit started or the content match
            // is not Exact.
            if (content.editStarted || observation.contentMatch != AdoptionContentMatch.Exact) {
                add(editSummary(content, observation))
            }
            // A direct send is always segment 0 of 1.
            add(
                event(
                    eventName = AdoptionEventName.SendIntentCommitted,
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
                    fullFinalContent = fullFinalContentOrNull(
                        observation,
                        content.sourceText,
                        AdoptionCaptureSemantics.FullEditorSnapshot,
                    ),
                ),
            )
        }
        // The token becomes pending only after the items are built. A failure while building
        // leaves no pending send.
        content.pendingDirectSend = token
        return AdoptionPreparedDirectSend(token, items)
    }

    fun directSendDispatched(
        token: AdoptionDirectSendToken,
        result: AdoptionDispatchResult,
    ): AdoptionBatchItem {
        val content = requireContent()
        // Identity comparison means only the exact token instance returned by prepareDirectSend is
        // accepted, and an equal copy is rejected.
        require(content.pendingDirectSend === token) { "unknown direct send token" }
        // Dispatch and abort are mutually exclusive per operationId.
        require(token.operationId !in abortedDirectOperations) { "direct send dispatch aborted" }
        // Set.add returns false for an operation already dispatched, which makes check throw
        // IllegalStateException.
        check(dispatchedDirectOperations.add(token.operationId)) {
            "direct send dispatch already recorded"
        }
        // Dispatch leaves pendingDirectSend set, so the content still blocks another
        // prepareDirectSend.
        return event(
            eventName = AdoptionEventName.SendDispatched,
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

    fun directSendDispatchAborted(
        token: AdoptionDirectSendToken,
        reasonCode: String,
    ): AdoptionBatchItem {
        val content = requireContent()
        require(content.pendingDirectSend === token) { "unknown direct send token" }
        // A blank reasonCode is rejected with IllegalArgumentException.
        require(reasonCode.isNotBlank())
        require(token.operationId !in dispatchedDirectOperations) {
            "direct send dispatch already recorded"
        }
        check(abortedDirectOperations.add(token.operationId)) {
            "direct send dispatch already aborted"
        }
        // Clearing the pending token lets a new send be prepared. Any later call with the old
        // token fails the identity check.
        content.pendingDirectSend = null
        return event(
            eventName = AdoptionEventName.SendDispatchAborted,
            contentInstanceId = token.contentInstanceId,
            operationId = token.operationId,
            sendOperationId = token.sendOperationId,
            segmentIndex = 0,
            segmentCount = 1,
            contentPhase = content.contentPhase,
            attributes = mapOf("reasonCode" to adoptionText(reasonCode)),
        )
    }
}
