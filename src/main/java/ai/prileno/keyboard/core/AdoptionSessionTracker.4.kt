package ai.prileno.keyboard.core

class AdoptionSessionTracker(
    private val observedActionProducerCapable: Boolean,
    private val nextId: (String) -> String,
) {
    /**
     * Ensures OwnedSpanProducerCapable is produced at most once per tracker.
     */
    private var observedProducerCapability = false

    private var activeContent: ContentState? = null
    private var presentation: PresentationState? = null
    /**
     * Dedupe keys are kept for the tracker's whole life and are never removed here.
     */
    private val observedDirectActions = mutableSetOf<ObservedActionKey>()
    private val observedPhasePromotions = mutableSetOf<ObservedPhasePromotionKey>()

    @Suppress("LongMethod")
    fun insertGeneratedContent(
        sourceText: String,
        generatedTextFingerprint: String,
        trigger: AdoptionInsertTrigger,
        candidateId: String? = null,
    ): AdoptionInsertedContent {
        require(sourceText.isNotEmpty())
        // Fingerprints must carry the "hmac:v1:" prefix, otherwise an IllegalArgumentException is
        // thrown.
        require(generatedTextFingerprint.startsWith("hmac:v1:"))
        val current = presentation ?: throw IllegalStateException("result must be shown before insertion")
        val candidate = candidateId?.let {
            current.candidates[it] ?: throw IllegalStateException("candidate was not shown in this presentation")
        }
        // Selection and replacement triggers need a candidate that was shown in the current
        // presentation.
        require((trigger != AdoptionInsertTrigger.CandidateSelection &&
            trigger != AdoptionInsertTrigger.CandidateReplacement) || candidate != null)
        // Only automatic generation reuses the host input's content instance id when the
        // presentation has one; every other trigger always gets a fresh id.
        val contentInstanceId = if (trigger == AdoptionInsertTrigger.AutomaticGeneration) {
            current.hostInputContentInstanceId ?: nextId("content")
        } else nextId("content")
        val operationId = nextId("insert")
        // Read before activeContent is replaced so the events can point to the content this insert
        // supersedes.
        val previousContentInstanceId = activeContent?.contentInstanceId
        // Any earlier content, with its edit state, is dropped; new content starts Final at
        // lifecycle revision 1 with its revision id equal to its instance id.
        activeContent = ContentState(
            contentInstanceId = contentInstanceId,
            contentRevisionId = contentInstanceId,
            productLifecycleRevision = 1L,
            sourceText = sourceText,
            generatedLength = sourceText.normalizedGraphemeCount(),
            generatedTextFingerprint = generatedTextFingerprint,
            contentPhase = AdoptionContentPhase.Final,
        )
        // Batch order is CandidateSelected (only when a candidate was given), then
        // TextInsertRequested, then TextInserted, the last two sharing one operation id.
        val batch = buildList {
            candidate?.let {
                add(
                    event(
                        AdoptionEventName.CandidateSelected,
                        presentationId = current.presentationId,
                        candidate = it,
                        contentInstanceId = contentInstanceId,
                        previousContentInstanceId = previousContentInstanceId,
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
                    previousContentInstanceId = previousContentInstanceId,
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
                    previousContentInstanceId = previousContentInstanceId,
                    operationId = operationId,
                    contentPhase = AdoptionContentPhase.Final,
                    attributes = mapOf(
                        "trigger" to adoptionText(trigger.wireValue),
                        "insertedLength" to adoptionInteger(sourceText.normalizedGraphemeCount()),
                        "generatedTextFingerprint" to adoptionText(generatedTextFingerprint),
                        "normalizationVersion" to adoptionInteger(1),
                        "observationScope" to adoptionText(AdoptionInputReadScope.Full.wireValue),
                    ),
                ),
            )
        }
        return AdoptionInsertedContent(contentInstanceId, operationId, batch)
    }

    fun recordEdit(observation: AdoptionContentObservation): List<AdoptionBatchItem> {
        val content = requireContent()
        content.lastObservation = observation
        // TextEditStarted is emitted once per content; later edits only update lastObservation.
        if (content.editStarted) return emptyList()
        content.editStarted = true
        return listOf(
            event(
                AdoptionEventName.TextEditStarted,
                contentInstanceId = content.contentInstanceId,
                contentPhase = content.contentPhase,
                attributes = buildMap {
                    // The ratio is left out of the event when the observation has none.
                    observation.retainedRatioPermille?.let {
                        put("retainedRatioPermille", adoptionInteger(it))
                    }
                    put("observationScope", adoptionText(observation.observationScope.wireValue))
                },
            ),
        )
    }

    fun observePhasePromotion(
        promotion: AdoptionObservedPhasePromotion,
        finalSourceText: String,
        generatedTextFingerprint: String,
    ): List<AdoptionBatchItem> {
        // A tracker built without producer capability ignores promotions before any argument
        // check, so bad input is not rejected here.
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
        // The duplicate check runs before the phase and revision checks, so replaying an already
        // applied promotion returns nothing instead of failing on content that is now Final.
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
        // Only a promotion exactly one lifecycle revision ahead must name the current revision as
        // its preview; with content at revision 1, a promotion at 2 is checked, but one at 5 is
        // not.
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
        // State changes only after the event is built, so a failure while building it leaves the
        // content and the dedupe set untouched.
        observedPhasePromotions += promotionKey
        content.contentRevisionId = promotion.finalRevisionId
        content.productLifecycleRevision = promotion.productLifecycleRevision
        content.contentPhase = AdoptionContentPhase.Final
        content.sourceText = finalSourceText
        // The generated length follows the final text, not the earlier preview.
        content.generatedLength = finalSourceText.normalizedGraphemeCount()
        content.generatedTextFingerprint = generatedTextFingerprint
        return listOf(event)
    }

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

    @Suppress("LongMethod", "ReturnCount")
    fun observeDirectAction(
        action: AdoptionObservedAction,
        observation: AdoptionContentObservation,
    ): List<AdoptionBatchItem> {
        // Without producer capability every direct action is ignored, including ones that would
        // fail the checks below.
        if (!observedActionProducerCapable) return emptyList()
        require(action.role in DirectActionRoles) {
            "direct observation has a split action role"
        }
        // A direct action must be a single whole segment: index 0 of count 1.
        require(action.segmentIndex == 0 && action.segmentCount == 1) {
            "direct observation must describe one segment"
        }
        val content = requireContent()
        require(content.contentInstanceId == action.contentInstanceId) {
            "observed action does not belong to active content"
        }
        // Authority, reason and proof completion time must all be present, or an
        // IllegalArgumentException is thrown.
        val authority = requireNotNull(observation.observationAuthority) {
            "observed action requires explicit observation authority"
        }
        val reason = requireNotNull(observation.observationReason) {
            "observed action requires a closed observation reason"
        }
        val proofCompletedAt = requireNotNull(observation.proofCompletedAtUptimeMs) {
            "observed action requires proof completion time"
        }
        // Only FullEditor authority requires the proof to finish strictly before host invocation;
        // other authorities are not time-checked.
        require(authority != AdoptionObservationAuthority.FullEditor ||
            proofCompletedAt < action.hostInvokingAtUptimeMs) {
            "full editor proof must precede host invocation"
        }
        val key = ObservedActionKey(action.actionId, action.actionOrdinal, action.role)
        // The dedupe key is action id, ordinal and role, so the same action id under another role
        // or ordinal yields new events. All validation runs first, so an invalid repeat still
        // throws.
        if (key in observedDirectActions) return emptyList()
        val items = listOf(
            event(
                AdoptionEventName.OwnedSpanSendIntentObserved,
                contentInstanceId = action.contentInstanceId,
                operationId = action.operationId,
                sendOperationId = action.sendOperationId,
                attemptOrdinal = 0,
                returnModeEnablementSequence = 1,
                contentPhase = action.contentPhase,
                attributes = buildMap {
                    putAll(sendIntentAttributes(content, observation))
                    // The owned-span match replaces the anchor match in this event.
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
                attemptOrdinal = 0,
                returnModeEnablementSequence = 1,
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
        // Recorded only after both events are built, so a failed build can be retried.
        observedDirectActions += key
        return items
    }

    companion object {
        /**
         * Roles outside this set are rejected as split actions.
         */
        private val DirectActionRoles = setOf(
            AdoptionActionRole.DirectReturn,
            AdoptionActionRole.HelpReplySend,
            AdoptionActionRole.OpeningSend,
        )
    }
}
