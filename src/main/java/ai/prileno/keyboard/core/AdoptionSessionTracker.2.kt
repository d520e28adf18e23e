package ai.prileno.keyboard.core

import java.util.IdentityHashMap
import java.util.UUID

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
    // A supplied id is reused as given and must not be blank; otherwise a fresh one is generated,
    // e.g. "interaction-" followed by a random UUID with the default generator.
    val interactionId: String = existingInteractionId?.also { require(it.isNotBlank()) } ?: nextId("interaction")
    // Always new per tracker, even when the interaction id is carried over from an existing one.
    val eventStreamId: String = nextId("stream")
    var currentSurface: AdoptionImeSurface = initialSurface
        private set

    private var nextSequence = 1L
    private var activeContent: ContentState? = null
    private var previewPresentationId: String? = null
    private var finalPresentationId: String? = null
    private var presentation: PresentationState? = null
    private var observedProducerCapability = false
    private val lifecyclePresentations = LinkedHashMap<String, LifecyclePresentationState>()
    private val lifecycleInsertions = LinkedHashMap<String, LifecycleInsertState>()
    private val dispatchedDirectOperations = mutableSetOf<String>()
    private val abortedDirectOperations = mutableSetOf<String>()
    private val verifiedDirectOperations = mutableSetOf<String>()
    private val observedDirectActions = mutableSetOf<ObservedActionKey>()
    private val observedSplitVerifications = mutableSetOf<ObservedActionKey>()
    private val observedPhasePromotions = mutableSetOf<ObservedPhasePromotionKey>()
    private val dispatchedSplitOperations = mutableSetOf<String>()
    private val verifiedSplitOperations = mutableSetOf<String>()
    private val failedSplitOperations = mutableSetOf<String>()
    private val finishedSplitOperations = mutableSetOf<String>()
    // Keyed by reference identity, so two tokens that compare equal still map to separate rollback
    // states.
    private val operationRollbackStates =
        IdentityHashMap<AdoptionOperationRollbackToken, ContentState>()

    init {
        require(requestId.isNotBlank())
        require(recordId.isNotBlank())
    }

    fun moveWithinIme(surface: AdoptionImeSurface) {
        currentSurface = surface
    }

    private fun restoreCommittedOpeningPresentation(
        token: AdoptionLifecyclePresentationToken,
        candidates: List<AdoptionCandidate>,
    ) {
        // The presentation id must be unused; a duplicate throws. The restored state is already
        // final and committed but not terminal, so it can still receive an impression.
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
                    commitRequested = true,
                    committed = true,
                    terminal = false,
                ),
            ) == null,
        )
        finalPresentationId = token.presentationId
    }

    fun preparePreviewRevision(
        candidate: AdoptionCandidate,
        revision: Long,
        sourceText: String,
        generatedTextFingerprint: String,
        productContentInstanceId: String? = null,
        productContentRevisionId: String? = null,
        productLifecycleRevision: Long? = null,
    ): AdoptionPreparedLifecycleInsert {
        // Revisions are 1-based; zero or negative is rejected.
        require(revision >= 1)
        requireCanonicalProductIdentity(
            productContentInstanceId,
            productContentRevisionId,
            productLifecycleRevision,
        )
        // Reuse the open preview presentation when there is one; otherwise start a new host-input preview.
        val existing = previewPresentationId?.let { lifecyclePresentations[it] }
        val state = if (existing == null) {
            val prepared = newLifecyclePresentation(
                resultCount = 1,
                presentationKind = AdoptionPresentationKind.HostInput,
                candidates = listOf(candidate),
                phase = AdoptionContentPhase.Preview,
                finalReceived = false,
                hostInputContentInstanceId = productContentInstanceId,
            )
            // Remembering the id makes later revisions extend this same preview instead of opening
            // another.
            previewPresentationId = prepared.token.presentationId
            // Present because newLifecyclePresentation has just stored it under this id.
            lifecyclePresentations.getValue(prepared.token.presentationId)
        } else {
            // A reused preview must still be in preview phase and hold this candidate at the same
            // index; an unknown candidate yields null and fails the check.
            require(existing.phase == AdoptionContentPhase.Preview)
            require(existing.candidates[candidate.candidateId]?.candidateIndex == candidate.candidateIndex)
            // A null content instance id skips the match; any other value must equal the one bound
            // to the preview.
            require(productContentInstanceId == null ||
                existing.hostInputContentInstanceId == productContentInstanceId)
            existing
        }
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

    fun receiveFinalResult(
        resultCount: Int,
        presentationKind: AdoptionPresentationKind,
        candidates: List<AdoptionCandidate> = emptyList(),
    ): AdoptionPreparedLifecyclePresentation {
        // Each final result replaces finalPresentationId, so only the latest final presentation is
        // tracked there.
        return newLifecyclePresentation(
            resultCount = resultCount,
            presentationKind = presentationKind,
            candidates = candidates,
            phase = AdoptionContentPhase.Final,
            finalReceived = true,
            hostInputContentInstanceId = null,
        ).also { finalPresentationId = it.token.presentationId }
    }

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
        // Host-input presentations bind to the given content instance, falling back to the active
        // content (which may also be null); other kinds must not pass one.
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
        // Fails if the id generator ever repeats a presentation id.
        check(lifecyclePresentations.put(token.presentationId, state) == null)
        return AdoptionPreparedLifecyclePresentation(
            token = token,
            events = buildList {
                // Preview presentations return an empty event list; only final ones announce
                // receipt.
                if (finalReceived) {
                    add(
                        event(
                            AdoptionEventName.ResultFinalReceived,
                            props = mapOf("resultCount" to adoptionInteger(resultCount)),
                        ),
                    )
                }
            },
        )
    }

    fun presentationCommitted(token: AdoptionLifecyclePresentationToken): AdoptionBatchItem {
        val state = requireLifecyclePresentation(token)
        // Commit happens once; a second commit or a commit after the presentation went terminal
        // throws IllegalStateException.
        check(!state.committed) { "presentation already committed" }
        check(!state.terminal) { "presentation is terminal" }
        state.committed = true
        return event(
            AdoptionEventName.ResultPresentationCommitted,
            presentationId = token.presentationId,
            hostInputContentInstanceId = state.hostInputContentInstanceId,
            props = mapOf(
                "presentationKind" to adoptionText(state.presentationKind.wireValue),
                "resultCount" to adoptionInteger(state.resultCount),
            ),
        )
    }

    fun presentationImpressed(token: AdoptionLifecyclePresentationToken): List<AdoptionBatchItem> {
        val state = requireLifecyclePresentation(token)
        // Order is commit, then a single impression; impressing an uncommitted presentation throws
        // IllegalArgumentException, the other violations IllegalStateException.
        require(state.committed) { "presentation must be committed before impression" }
        check(!state.terminal) { "presentation is terminal" }
        check(!state.impressed) { "presentation already impressed" }
        state.impressed = true
        return buildList {
            // Preview and final impressions use different event names, and only the preview
            // carries an explicit phase and the actionability flag.
            add(
                event(
                    if (state.phase == AdoptionContentPhase.Preview)
                        AdoptionEventName.ResultPreviewImpression
                    else
                        AdoptionEventName.ResultImpression,
                    presentationId = token.presentationId,
                    hostInputContentInstanceId = state.hostInputContentInstanceId,
                    phase = if (state.phase == AdoptionContentPhase.Preview) {
                        AdoptionContentPhase.Preview
                    } else {
                        null
                    },
                    props = buildMap {
                        put("presentationKind", adoptionText(state.presentationKind.wireValue))
                        put("resultCount", adoptionInteger(state.resultCount))
                        if (state.phase == AdoptionContentPhase.Preview) {
                            put("previewActionability", adoptionText("actionable_host_input"))
                        }
                    },
                ),
            )
            // Per-candidate impressions are emitted only for final candidate panels, ordered by
            // candidateIndex, e.g. indices 2, 0, 1 emit as 0, 1, 2.
            if (
                state.phase == AdoptionContentPhase.Final &&
                state.presentationKind == AdoptionPresentationKind.CandidatePanel
            ) {
                state.candidates.values
                    .sortedBy { it.candidateIndex }
                    .forEach { candidate ->
                        add(
                            event(
                                AdoptionEventName.CandidateImpression,
                                presentationId = token.presentationId,
                                candidate = candidate,
                                props = candidate.candidateStyle?.let {
                                    // candidateStyle is sent only when present; otherwise the
                                    // props map is empty.
                                    mapOf("candidateStyle" to adoptionText(it))
                                }.orEmpty(),
                            ),
                        )
                    }
            }
            if (state.phase == AdoptionContentPhase.Final) {
                // Only final impressions probe the observed-action capability; a null result adds
                // nothing.
                observeObservedActionProducerCapability()?.let(::add)
            }
        }
    }

    companion object {
        private const val OBSERVED_ACTION_PRODUCER_CAPABILITY = "android_v27_owned_span"
        private const val OBSERVED_ACTION_PROOF_POLICY = "owned-span-v1"
        private val DIRECT_ACTION_ROLES = setOf(
            AdoptionActionRole.DirectReturn,
            AdoptionActionRole.HelpReplySend,
            AdoptionActionRole.OpeningSend,
        )
    }
}
