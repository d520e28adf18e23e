/*
 * Receives help-reply stream callbacks for one generation request and replays each of them on the
 * controller's main handler. In single mode, while a chunk is being inserted, later deltas are
 * merged into pendingStreamingDelta and one Final or Error is parked in deferredTerminalFrame;
 * finishDeltaFrame drains them in that order. Any other frame is first checked against the
 * controller's active request, so a stale one only retires its generation. Final, Error, failure
 * and close must each claim the terminal before they act. The Ref cells are shared with the commit
 * and callback objects built here, so their updates are seen here.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.HelpReplyDelta
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import kotlin.collections.getOrNull
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

/** Stream listener that continues help-reply generation after the host read, handling frames on the main handler. */
internal class HelpReplyContinuationListener(
    private val controller: HelpReplyOverlayController,
    private val normalizedReplyCountMode: String,
    private val streamingChunkInFlight: Ref.BooleanRef,
    private val deferredTerminalFrame: Ref.ObjectRef<HelpReplyServerFrame?>,
    private val pendingStreamingDelta: Ref.ObjectRef<HelpReplyDelta?>,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val hostContext: FeatureHostContext,
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
    private val requestAdoptionLifecycle: HelpReplyOverlayController.HelpReplyAdoptionLifecycle,
    private val activeHelpReplyAttemptId: Ref.ObjectRef<String?>,
    private val requestUiState: Ref.ObjectRef<HelpReplyGenerationUiState>,
    private val requestStreamingState: Ref.ObjectRef<HelpReplyStreamingInsertionState?>,
    private val listener: Ref.ObjectRef<HelpReplyStreamListener?>,
) : HelpReplyStreamListener {
    // Completion hook run once a frame has been fully handled.
    private val frameDone: () -> Unit = {}

    /**
     * Ends the handling of one Delta frame once processDelta's index passes the end of the list.
     * It renders, records preview adoption when a preview presentation exists, and then either
     * continues with merged text or releases a parked terminal frame.
     */
    private fun finishDeltaFrame() {
        // Cleared before the deferred terminal is re-dispatched, so that frame is handled
        // normally instead of being parked again.
        streamingChunkInFlight.element = false
        // The presentation is read once, so later checks compare by identity against this same
        // object, and a replacement in between skips the impression.
        val presentation = requestAdoptionLifecycle.previewPresentation
        if (presentation == null) {
            controller.renderHelpReplyIfCurrent(hostContext)
            frameDone()
        } else {
            // The commit observation receives a predicate rather than a boolean, so acceptance of
            // this request is evaluated whenever the controller calls it, not fixed at this point.
            controller.observeHelpReplyAdoptionPresentationCommitted(presentation) {
                controller.acceptsHelpReplyActiveRequest(
                    requestSequence,
                    hostContext,
                    requestSocket.element,
                )
            }
            controller.renderHelpReplyIfCurrent(hostContext)
            // An impression is scheduled only if rendering left this lifecycle active with its
            // presentation unchanged. The lambda repeats the same identity check so the controller
            // can run it again later.
            if (requestAdoptionLifecycle.previewPresentation === presentation &&
                controller.activeHelpReplyAdoptionLifecycle === requestAdoptionLifecycle
            ) {
                controller.scheduleHelpReplyAdoptionImpression(presentation) {
                    controller.activeHelpReplyAdoptionLifecycle === requestAdoptionLifecycle &&
                        requestAdoptionLifecycle.previewPresentation === presentation
                }
            }
            frameDone()
        }
        // A pending merged delta is processed directly as a fresh Delta frame with the
        // in-flight flag set again, so terminal frames posted meanwhile stay parked.
        // Returning here keeps any deferred terminal frame queued until that frame
        // finishes, so Final or Error never overtakes buffered text.
        val pending = pendingStreamingDelta.element
        pendingStreamingDelta.element = null
        if (pending != null) {
            streamingChunkInFlight.element = true
            processDelta(HelpReplyServerFrame.Delta(listOf(pending)), 0)
            return
        }
        // With no pending text, a parked Final or Error is taken out and its cell is cleared
        // before dispatch, so it is delivered once.
        val deferred = deferredTerminalFrame.element
        if (deferred != null) {
            // The parked frame goes through onFrame of the listener held in the cell. An empty
            // cell throws UninitializedPropertyAccessException instead of dropping the frame.
            deferredTerminalFrame.element = null
            (listener.element ?: throw UninitializedPropertyAccessException(
                "lateinit property listener has not been initialized",
            )).onFrame(deferred)
        }
    }

    /**
     * Walks frame.deltas one index at a time. A delta whose plan inserts no text is applied to
     * state here and recurses to the next index, while a delta with text hands the rest of the
     * walk to HelpReplyDeltaCommit. For example, a frame of three text-free deltas runs indices 0,
     * 1 and 2, and index 3 reaches finishDeltaFrame.
     */
    internal fun processDelta(frame: HelpReplyServerFrame.Delta, deltaIndex: Int) {
        // An index past the end ends the frame, and so does index 0 on an empty delta list.
        val delta = frame.deltas.getOrNull(deltaIndex) ?: run {
            finishDeltaFrame()
            return
        }
        // Without controller streaming state no plan can be computed, so the generation is aborted
        // with a message and the walk stops.
        val streamingState = controller.helpReplyStreamingState ?: run {
            controller.abortHelpReplyStreamingMutation(
                "流式插入状态失效，请重新生成",
                requestSequence,
                hostContext,
                requestSocket.element,
            )
            frameDone()
            return
        }
        // The check runs before every delta, so a request that stopped being current between two
        // deltas stops here. It is retired using the UI and streaming state this request last
        // published.
        if (!controller.acceptsHelpReplyStreamingCompletion(
                requestSequence,
                hostContext,
                requestSocket.element,
            )
        ) {
            controller.retireExactStaleHelpReplyGeneration(
                controller.captureHelpReplyGenerationAuthority(
                    requestSequence,
                    hostContext,
                    requestSocket.element,
                    requestUiState.element,
                    requestStreamingState.element,
                ),
            )
            frameDone()
            return
        }
        // The plan is computed from the current state without storing it. plan.state becomes the
        // controller's state only after the host write, or, for text-free deltas, just below.
        val plan = HelpReplyStreamingInsertionPlan.applyDelta(
            streamingState,
            delta.candidateId,
            delta.contentDelta,
        )
        // Non-empty text must first prepare a preview revision, which HelpReplyDeltaCommit then
        // writes to the host. Streaming and UI state advance, and the next delta is processed,
        // only once the host applied it for this still-current request. Any other result ends
        // the chain there.
        if (plan.textToInsert.isNotEmpty()) {
            // The preview may be null, and its content and lifecycle revision are then passed on
            // as null.
            val preview = controller.prepareHelpReplyProductPreview(
                streamingState,
                plan.state,
                delta.candidateId,
            )
            // This revision is tagged Preview at index 0 and carries plan.state.committedText, the
            // full text so far, not only this delta.
            controller.prepareHelpReplySingleRevision(
                    requestAdoptionLifecycle,
                    HelpReplyAdoptionContentPhase.Preview,
                    delta.candidateId,
                    0,
                    plan.state.committedText,
                    preview?.content,
                    preview?.lifecycleRevision,
                    HelpReplyDeltaCommit(
                        controller,
                        requestSequence,
                        hostContext,
                        requestSocket,
                        frameDone,
                        streamingState,
                        plan,
                        requestUiState,
                        requestStreamingState,
                        requestAdoptionLifecycle,
                        preview,
                        delta,
                        deltaIndex,
                        frame,
                        streamingChunkInFlight,
                        pendingStreamingDelta,
                        listener,
                        deferredTerminalFrame,
                    ),
                )
            return
        }
        // The new streaming state is stored and mirrored into the request's cell, so a later
        // stale-retirement capture sees it.
        controller.helpReplyStreamingState = plan.state
        requestStreamingState.element = controller.helpReplyStreamingState
        // The UI state applies the raw contentDelta for this candidate, independent of what the
        // plan inserts into the host.
        controller.helpReplyUiState = controller.helpReplyUiState
            .withDelta(delta.candidateId, delta.contentDelta)
        requestUiState.element = controller.helpReplyUiState
        // Recursion depth grows with the number of consecutive text-free deltas in one frame.
        processDelta(frame, deltaIndex + 1)
    }

    override fun onFrame(frame: HelpReplyServerFrame) {
        // Every frame callback is posted, so frames are handled one at a time in posting order on
        // the main handler.
        controller.mainHandler.post {
            // While a single-mode chunk is being inserted, merge further deltas and hold back the terminal frame.
            if (normalizedReplyCountMode == "single" && streamingChunkInFlight.element) {
                // Merging keeps a single pending delta. The first delta to arrive sets it, and
                // later ones append only when they share its candidate. For example, pending "Hel"
                // plus "lo" for the same candidate becomes "Hello".
                when (frame) {
                    is HelpReplyServerFrame.Delta -> {
                        for (delta in frame.deltas) {
                            val pending = pendingStreamingDelta.element
                            if (pending == null) {
                                pendingStreamingDelta.element = delta
                            } else if (pending.candidateId == delta.candidateId) {
                                pendingStreamingDelta.element = pending.copy(
                                    contentDelta = pending.contentDelta + delta.contentDelta,
                                )
                            }
                        }
                        return@post
                    }
                    is HelpReplyServerFrame.Final,
                    is HelpReplyServerFrame.Error,
                    -> if (deferredTerminalFrame.element == null) {
                        // Only the first terminal frame is parked. When one is already waiting,
                        // control falls to the return below and the new frame is not handled.
                        deferredTerminalFrame.element = frame
                        return@post
                    }
                    else -> return@post
                }
                return@post
            }
            // Outside the single-mode gate, every frame is checked against the controller's active
            // request. A rejected Final still passes on its candidates so the preview-action path
            // can discard it, while any other rejected frame retires the stale generation.
            if (!controller.acceptsHelpReplyActiveRequest(
                    requestSequence,
                    hostContext,
                    requestSocket.element,
                )
            ) {
                // Candidates keep their list position as their index, so the second candidate gets
                // index 1.
                when (frame) {
                    is HelpReplyServerFrame.Final -> controller.discardLateHelpReplyFinalAfterPreviewAction(
                        requestAdoptionLifecycle,
                        frame.candidates.mapIndexed { index, candidate ->
                            HelpReplyAdoptionCandidate(candidate.id, index, candidate.content)
                        },
                        HelpReplyStaleRetireCallback(
                            controller,
                            requestSequence,
                            hostContext,
                            requestSocket,
                            requestUiState,
                            requestStreamingState,
                            frameDone,
                        ),
                    )
                    else -> {
                        controller.retireExactStaleHelpReplyGeneration(
                            controller.captureHelpReplyGenerationAuthority(
                                requestSequence,
                                hostContext,
                                requestSocket.element,
                                requestUiState.element,
                                requestStreamingState.element,
                            ),
                        )
                        frameDone()
                    }
                }
                return@post
            }
            when (frame) {
                is HelpReplyServerFrame.Ready -> {
                    // The attempt id is stored for every Ready frame and is later passed to the
                    // multiple-choice preview update.
                    activeHelpReplyAttemptId.element = frame.attemptId
                    // A local attempt is marked ready and not expected directly on the lifecycle,
                    // instead of being bound through the controller. Both branches clear the toast
                    // and render.
                    if (LocalHelpReplyAttemptIdentity.isLocalAttemptId(frame.attemptId)) {
                        requestAdoptionLifecycle.ready = true
                        requestAdoptionLifecycle.notExpected = true
                        controller.helpReplyUiState = controller.helpReplyUiState.copy(toast = null)
                        requestUiState.element = controller.helpReplyUiState
                        controller.renderHelpReplyIfCurrent(hostContext)
                        frameDone()
                    } else {
                        controller.helpReplyUiState = controller.helpReplyUiState.copy(toast = null)
                        requestUiState.element = controller.helpReplyUiState
                        controller.renderHelpReplyIfCurrent(hostContext)
                        // Binding comes after the render, so the cleared toast is rendered before
                        // adoption is bound to this attempt id.
                        controller.bindHelpReplyAdoptionGenerationReady(
                            requestAdoptionLifecycle,
                            frame.attemptId,
                        )
                        frameDone()
                    }
                }
                is HelpReplyServerFrame.Delta -> if (normalizedReplyCountMode == "single") {
                    // The in-flight flag is set before the walk, so frames that arrive during an
                    // asynchronous insert go through the merge gate above.
                    streamingChunkInFlight.element = true
                    processDelta(frame, 0)
                } else {
                    // Multiple mode applies every delta of the frame to UI state with no host
                    // insertion, then refreshes the preview and renders once.
                    for (delta in frame.deltas) {
                        controller.helpReplyUiState = controller.helpReplyUiState
                            .withDelta(delta.candidateId, delta.contentDelta)
                    }
                    controller.updateHelpReplyMultipleChoicePreview(activeHelpReplyAttemptId.element)
                    requestUiState.element = controller.helpReplyUiState
                    controller.renderHelpReplyIfCurrent(hostContext)
                    frameDone()
                }
                is HelpReplyServerFrame.Final -> {
                    // A final that overtakes the ready result would move the lifecycle's sequence
                    // past the ready fence and lose the generation, so it waits in the adoption
                    // queue behind that result and is handled again. The ready observation has run
                    // by then, so its flag is cleared even if it failed without a delivery.
                    if (requestAdoptionLifecycle.readyPreparing) {
                        // The observation calls done to release the adoption queue before it
                        // re-dispatches the frame. onFrame posts again, so the Final runs the
                        // acceptance check anew.
                        controller.enqueueHelpReplyAdoptionObservation { done ->
                            requestAdoptionLifecycle.readyPreparing = false
                            done()
                            onFrame(frame)
                        }
                        return@post
                    }
                    // A null claim means no terminal was granted to this request, and the
                    // generation is then retired as stale.
                    val claim = controller.claimHelpReplyTerminal(
                        requestSequence,
                        hostContext,
                        requestSocket.element,
                    )
                    if (claim == null) {
                        controller.retireExactStaleHelpReplyGeneration(
                            controller.captureHelpReplyGenerationAuthority(
                                requestSequence,
                                hostContext,
                                requestSocket.element,
                                requestUiState.element,
                                requestStreamingState.element,
                            ),
                        )
                        frameDone()
                        return@post
                    }
                    // The lifecycle takes the claim's terminal sequence here, before the final
                    // presentation is prepared; the readyPreparing wait above exists to keep this
                    // step from running too early.
                    requestAdoptionLifecycle.sequence = claim.terminalSequence
                    // frameDone is handed to the callback instead of being called here, so
                    // completion is left to HelpReplyFinalFrameCallback.
                    controller.prepareHelpReplyFinalPresentation(
                        requestAdoptionLifecycle,
                        frame.candidates.mapIndexed { index, candidate ->
                            HelpReplyAdoptionCandidate(candidate.id, index, candidate.content)
                        },
                        HelpReplyFinalFrameCallback(
                            normalizedReplyCountMode,
                            frame,
                            controller,
                            requestAdoptionLifecycle,
                            hostContext,
                            claim,
                            frameDone,
                        ),
                    )
                }
                is HelpReplyServerFrame.Error -> {
                    // Error goes through the same claim step as Final but retires at once, with
                    // the error callback publishing the retirement.
                    val claim = controller.claimHelpReplyTerminal(
                        requestSequence,
                        hostContext,
                        requestSocket.element,
                    )
                    if (claim == null) {
                        controller.retireExactStaleHelpReplyGeneration(
                            controller.captureHelpReplyGenerationAuthority(
                                requestSequence,
                                hostContext,
                                requestSocket.element,
                                requestUiState.element,
                                requestStreamingState.element,
                            ),
                        )
                        frameDone()
                        return@post
                    }
                    // When the claimed retirement does not go through, the generation is still
                    // retired as stale, using the claim's authority and terminal sequence rather
                    // than a fresh capture.
                    if (!controller.retireClaimedHelpReplyTerminal(
                            claim,
                            publishRetirement = HelpReplyErrorFrameCallback(controller, requestAdoptionLifecycle, hostContext, frame),
                        )
                    ) {
                        controller.retireExactStaleHelpReplyGeneration(
                            claim.authority,
                            claim.terminalSequence,
                        )
                    }
                    frameDone()
                }
            }
        }
    }

    /**
     * A transport failure ends the stream like an Error frame, with a toast built from the
     * throwable. It skips the single-mode gate, so it is not held behind an in-flight chunk and
     * does not wait for pending merged text.
     */
    override fun onFailure(error: Throwable) {
        controller.mainHandler.post {
            val claim = controller.claimHelpReplyTerminal(requestSequence, hostContext, requestSocket.element)
            if (claim == null) {
                controller.retireExactStaleHelpReplyGeneration(
                    controller.captureHelpReplyGenerationAuthority(
                        requestSequence,
                        hostContext,
                        requestSocket.element,
                        requestUiState.element,
                        requestStreamingState.element,
                    ),
                )
                return@post
            }
            if (!controller.retireClaimedHelpReplyTerminal(
                    claim,
                    publishRetirement = HelpReplyFailureToast(controller, requestAdoptionLifecycle, error, hostContext),
                )
            ) {
                controller.retireExactStaleHelpReplyGeneration(
                    claim.authority,
                    claim.terminalSequence,
                )
            }
        }
    }

    /**
     * A close follows the failure path, but it passes HelpReplySocketRetirement.NONE explicitly
     * and publishes a stream-closed toast.
     */
    override fun onClosed() {
        controller.mainHandler.post {
            val claim = controller.claimHelpReplyTerminal(requestSequence, hostContext, requestSocket.element)
            if (claim == null) {
                controller.retireExactStaleHelpReplyGeneration(
                    controller.captureHelpReplyGenerationAuthority(
                        requestSequence,
                        hostContext,
                        requestSocket.element,
                        requestUiState.element,
                        requestStreamingState.element,
                    ),
                )
                return@post
            }
            if (!controller.retireClaimedHelpReplyTerminal(
                    claim,
                    HelpReplyOverlayController.HelpReplySocketRetirement.NONE,
                    HelpReplyStreamClosedToast(controller, requestAdoptionLifecycle, hostContext),
                )
            ) {
                controller.retireExactStaleHelpReplyGeneration(
                    claim.authority,
                    claim.terminalSequence,
                )
            }
        }
    }
}
