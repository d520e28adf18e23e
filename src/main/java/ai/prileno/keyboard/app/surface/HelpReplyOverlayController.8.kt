package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationPlan
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingFinalPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.HelpReplyTemplateCacheScope
import ai.prileno.keyboard.app.KeyboardMembershipSource
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import android.os.Handler
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

// Manages the help reply overlay: accepting or rejecting in-flight help reply requests, capturing and
// withdrawing generation authority, retiring and finishing generations, and committing final inserted replies.
internal class HelpReplyOverlayController(
    private val mainHandler: Handler,
    private val featureHost: FeatureHost,
    private val discardHelpReplySplitSendPreview: () -> Unit,
    private val openMembershipOverlay: (KeyboardMembershipSource) -> Unit,
    private val isHelpReplyMode: () -> Boolean,
) {

    /**
     * CANCEL aborts the socket, GRACEFUL_CLOSE attempts a normal close first, and NONE leaves the
     * socket untouched.
     */
    internal enum class HelpReplySocketRetirement {
        CANCEL, GRACEFUL_CLOSE, NONE
    }

    /**
     * Retirement compares this by identity, so any reassignment, even to an equal state, counts as
     * a change.
     */
    internal var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationUiState()
    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var activeHelpReplySocket: WebSocket? = null
    private var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
    private val helpReplySequence = AtomicGenerationEpoch()
    private val helpReplyTemplateRefreshSequence = AtomicGenerationEpoch()
    private var selectedHelpReplyTemplateId: String? = null
    private var lastHelpReplySplitSourceText: String? = null
    private var lastInsertedHelpReplyText: String? = null
    private var lastInsertedHelpReplyCandidate: StripContent.HelpReply? = null

    private fun acceptsHelpReplyRequest(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
    ): Boolean =
        helpReplySequence.isCurrent(requestSequence) &&
            isHelpReplyMode() &&
            featureHost.isCurrent(hostContext)

    /**
     * The socket must be the active one by identity, not just equal to it.
     */
    internal fun acceptsHelpReplyActiveRequest(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket,
    ): Boolean =
        acceptsHelpReplyRequest(requestSequence, hostContext) &&
            helpReplyUiState.isGenerating &&
            activeHelpReplySocket === requestSocket

    internal fun acceptsHelpReplyStreamingCompletion(
        expectedGeneration: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket,
    ): Boolean =
        acceptsHelpReplyActiveRequest(expectedGeneration, hostContext, requestSocket)

    /**
     * Unlike active-request checks, this one does not require isGenerating. A null socket matches
     * only when no socket is active.
     */
    private fun acceptsHelpReplyTerminalCompletion(
        expectedGeneration: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
    ): Boolean =
        helpReplySequence.isCurrent(expectedGeneration) &&
            isHelpReplyMode() &&
            featureHost.isCurrent(hostContext) &&
            activeHelpReplySocket === requestSocket

    internal fun acceptsHelpReplyTerminalCompletion(claim: HelpReplyTerminalClaim): Boolean =
        acceptsHelpReplyTerminalCompletion(
            expectedGeneration = claim.terminalSequence,
            hostContext = claim.authority.hostContext,
            requestSocket = claim.authority.socket,
        )

    private fun captureHelpReplyGenerationAuthority(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
        expectedUiState: HelpReplyGenerationUiState = helpReplyUiState,
        expectedStreamingState: HelpReplyStreamingInsertionState? = helpReplyStreamingState,
    ): HelpReplyGenerationAuthority = HelpReplyGenerationAuthority(
        requestSequence = requestSequence,
        hostContext = hostContext,
        socket = requestSocket,
        uiState = expectedUiState,
        streamingState = expectedStreamingState,
    )

    /**
     * Clears the active socket and streaming state but leaves teardown to the caller, so state is
     * reset before the socket is touched. With requireExactAuthority, it returns null and changes
     * nothing unless the active socket is expectedSocket.
     */
    private fun withdrawActiveHelpReplyGenerationAuthority(
        expectedSocket: WebSocket? = null,
        requireExactAuthority: Boolean = false,
    ): WithdrawnHelpReplyGenerationAuthority? {
        if (requireExactAuthority && activeHelpReplySocket !== expectedSocket) {
            return null
        }
        val withdrawn = WithdrawnHelpReplyGenerationAuthority(socket = activeHelpReplySocket)
        activeHelpReplySocket = null
        helpReplyStreamingState = null
        return withdrawn
    }

    private fun releaseWithdrawnHelpReplyGenerationAuthority(
        withdrawn: WithdrawnHelpReplyGenerationAuthority?,
        socketRetirement: HelpReplySocketRetirement = HelpReplySocketRetirement.CANCEL,
    ) {
        // A missing withdrawal or a null socket means there is nothing to release.
        val socket = withdrawn?.socket ?: return
        // Socket teardown is best effort; failures are ignored.
        runCatching {
            when (socketRetirement) {
                HelpReplySocketRetirement.CANCEL -> socket.cancel()
                // Status 1000 is the normal WebSocket closure. If close is refused, the socket is
                // cancelled instead.
                HelpReplySocketRetirement.GRACEFUL_CLOSE ->
                    if (!socket.close(1000, "done")) socket.cancel()

                HelpReplySocketRetirement.NONE -> Unit
            }
        }
    }

    /**
     * Retires a generation only while both its sequence and its exact socket are still current. It
     * returns false at the first stage a newer generation has taken over. Once authority is
     * withdrawn, the socket is released in finally even if publishing throws.
     */
    private fun retireExactStaleHelpReplyGeneration(
        authority: HelpReplyGenerationAuthority,
        expectedSequence: AtomicGenerationEpoch.Token = authority.requestSequence,
        publishRetirement: (() -> Unit)? = null,
    ): Boolean {
        if (
            !helpReplySequence.isCurrent(expectedSequence) ||
            activeHelpReplySocket !== authority.socket
        ) return false
        val phraseLifecycle = activeHelpReplyAdoptionLifecycle
            ?.takeIf { it.sequence === expectedSequence }
        val token = helpReplySequence.claim(expectedSequence) ?: return false
        val withdrawn = withdrawActiveHelpReplyGenerationAuthority(
            expectedSocket = authority.socket,
            requireExactAuthority = true,
        ) ?: return false
        // The UI resets only if the state is the same instance captured in the authority, so a
        // state set by a newer path is kept.
        val stateCurrent = helpReplyUiState === authority.uiState
        val nextState = if (stateCurrent) HelpReplyGenerationUiState() else null
        if (nextState != null) {
            helpReplyUiState = nextState
            setOverlayMessage(null)
            setOverlayCandidates(emptyList())
        }
        phraseLifecycle?.let {
            closeExactHelpReplyAdoptionLifecycle(it, HelpReplyAdoptionLifecycleReason.ContextLost)
        }
        try {
            // A supplied publishRetirement replaces the default render. The default render runs
            // only if nothing changed the sequence or the UI state during the reset.
            if (publishRetirement != null) {
                publishRetirement()
            } else if (
                nextState != null &&
                helpReplySequence.isCurrent(token) &&
                helpReplyUiState === nextState
            ) {
                renderHelpReplyIfCurrent(authority.hostContext)
            }
        } finally {
            releaseWithdrawnHelpReplyGenerationAuthority(withdrawn)
        }
        return true
    }

    /**
     * Closes the socket gracefully with nothing extra to publish, because the caller has already
     * published the final state.
     */
    internal fun completeClaimedHelpReplyTerminal(claim: HelpReplyTerminalClaim): Boolean =
        retireClaimedHelpReplyTerminal(
            claim = claim,
            socketRetirement = HelpReplySocketRetirement.GRACEFUL_CLOSE,
            publishRetirement = {},
        )

    /**
     * Acceptance is rechecked here, because state may have changed since the claim was made.
     */
    internal fun retireClaimedHelpReplyTerminal(
        claim: HelpReplyTerminalClaim,
        socketRetirement: HelpReplySocketRetirement = HelpReplySocketRetirement.CANCEL,
        publishRetirement: () -> Unit,
    ): Boolean {
        if (!acceptsHelpReplyTerminalCompletion(claim)) return false
        val withdrawn = withdrawActiveHelpReplyGenerationAuthority(
            expectedSocket = claim.authority.socket,
            requireExactAuthority = true,
        ) ?: return false
        try {
            publishRetirement()
        } finally {
            releaseWithdrawnHelpReplyGenerationAuthority(withdrawn, socketRetirement)
        }
        return true
    }

    /**
     * The authority is captured before the claim, so it keeps the pre-claim request sequence and
     * the current UI and streaming state. Later checks use the returned terminalSequence. It
     * returns null if the request is not active or the claim is lost.
     */
    internal fun claimHelpReplyTerminal(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket,
    ): HelpReplyTerminalClaim? {
        if (
            !acceptsHelpReplyActiveRequest(
                requestSequence = requestSequence,
                hostContext = hostContext,
                requestSocket = requestSocket,
            )
        ) return null
        val authority = captureHelpReplyGenerationAuthority(
            requestSequence = requestSequence,
            hostContext = hostContext,
            requestSocket = requestSocket,
        )
        val terminalSequence = helpReplySequence.claim(requestSequence) ?: return null
        return HelpReplyTerminalClaim(
            terminalSequence = terminalSequence,
            authority = authority,
        )
    }

    internal fun abortHelpReplyStreamingMutation(
        message: String,
        expectedGeneration: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket,
    ) {
        val claim = claimHelpReplyTerminal(
            requestSequence = expectedGeneration,
            hostContext = hostContext,
            requestSocket = requestSocket,
        ) ?: return
        val completed = retireClaimedHelpReplyTerminal(claim) {
            closeActiveHelpReplyAdoptionLifecycle(
                HelpReplyAdoptionLifecycleReason.Failed,
            )
            clearLastInsertedHelpReplySplitSendContext()
            discardHelpReplySplitSendPreview()
            helpReplyUiState = HelpReplyGenerationUiState()
            setOverlayMessage(null)
            setOverlayCandidates(emptyList())
            renderHelpReplyIfCurrent(hostContext)
            showHelpReplyToast(
                message = message,
                error = true,
            )
        }
        // If the context changed after the claim, the generation is still retired under the
        // claimed sequence, so a socket it owns is not left open.
        if (!completed) {
            retireExactStaleHelpReplyGeneration(claim.authority, claim.terminalSequence)
        }
    }

    internal fun rememberLastInsertedHelpReplyForSplitSend(
        candidate: StripContent.HelpReply,
        insertedText: String,
        splitSourceText: String,
    ) {
        lastInsertedHelpReplyText = insertedText
        lastHelpReplySplitSourceText = splitSourceText
        // The candidate is stored with the inserted text, which may differ from its own text. The
        // split source keeps the original.
        lastInsertedHelpReplyCandidate = candidate.copy(text = insertedText)
    }

    internal fun clearLastInsertedHelpReplySplitSendContext() {
        lastInsertedHelpReplyText = null
        lastHelpReplySplitSourceText = null
        lastInsertedHelpReplyCandidate = null
    }

    internal fun finishHelpReplyGenerationWithError(
        hostContext: FeatureHostContext,
        code: String?,
        message: String,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val unknownTemplate = code == "UNKNOWN_TEMPLATE"
        val resolvedMessage = when {
            // A blank message is replaced by a retry prompt only for an unknown template. A
            // non-blank server message is kept.
            unknownTemplate && message.isBlank() -> "模板已更新，请重试"
            code == "MULTIPLE_PROMPT_NOT_CONFIGURED" -> "这个模板还没配置多条回复"
            else -> message
        }
        // An unknown template clears the selection, advances the refresh sequence, and drops the
        // cached template snapshot for the current scope when a scope exists.
        if (unknownTemplate) {
            selectedHelpReplyTemplateId = null
            helpReplyTemplateRefreshSequence.advance()
            val scope: HelpReplyTemplateCacheScope? = currentHelpReplyTemplateCacheScope()
            if (scope != null) {
                helpReplyTemplateSnapshotStore().clear(scope)
            }
        }
        setOverlayMessage(null)
        setOverlayCandidates(emptyList())
        helpReplyStreamingState = null
        discardHelpReplySplitSendPreview()
        // The membership path resets to idle instead of showing an error state, and it skips the
        // template refresh.
        if (HelpReplyGenerationPlan.requiresMembership(code)) {
            // The sequence is captured before posting, so any generation that advances it before
            // the post runs suppresses the membership overlay.
            val terminalSequence = helpReplySequence.current()
            helpReplyUiState = HelpReplyGenerationUiState()
            renderHelpReplyIfCurrent(hostContext)
            // Open the membership overlay only if this generation is still the current, idle interaction.
            mainHandler.post {
                if (
                    helpReplySequence.isCurrent(terminalSequence) &&
                    isCurrentHelpReplyInteraction(hostContext) &&
                    !isHelpReplyGenerating()
                ) {
                    openMembershipOverlay(KeyboardMembershipSource.HelpReplyInsufficientCredits)
                }
            }
            return
        }
        val state = HelpReplyGenerationPlan.error(resolvedMessage)
        helpReplyUiState = state
        renderHelpReplyIfCurrent(hostContext)
        // Templates are refreshed only after the error state is rendered.
        if (unknownTemplate) {
            refreshHelpReplyTemplates()
        }
        // Dismissal is scheduled only when the error state carries a toast.
        if (state.toast != null) {
            scheduleHelpReplyToastDismiss(hostContext)
        }
    }

    internal fun finishHelpReplyGenerationWithToast(
        hostContext: FeatureHostContext,
        message: String,
        error: Boolean = false,
    ) {
        // Unlike the error path, this leaves helpReplyUiState as it is and also clears the
        // split-send context.
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        setOverlayMessage(null)
        setOverlayCandidates(emptyList())
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        discardHelpReplySplitSendPreview()
        renderHelpReplyIfCurrent(hostContext)
        showHelpReplyToast(message, error, hostContext)
    }

    companion object {

        /**
         * If the claim is no longer accepted, the insert is settled as stale and only the
         * generation that still owns the socket is retired. finished and onFinished still run, so
         * callers are always released.
         */
        internal fun commitHelpReplyFinalPublishApplied(
            controller: HelpReplyOverlayController,
            claim: HelpReplyTerminalClaim,
            preparedFinal: PreparedHelpReplyProductFinal?,
            binding: HelpReplyAdoptionPresentationBinding?,
            reply: StripContent.HelpReply,
            plan: HelpReplyStreamingFinalPlan,
            finished: Ref.BooleanRef,
            onFinished: () -> Unit,
            insert: PreparedHelpReplyAdoptionInsert?,
        ) {
            if (!controller.acceptsHelpReplyTerminalCompletion(claim)) {
                if (insert != null) {
                    controller.settleHelpReplySingleRevision(insert, HelpReplyAdoptionInsertResolution.StaleContext)
                }
                controller.retireExactStaleHelpReplyGeneration(claim.authority, claim.terminalSequence)
                commitHelpReplyFinalDone(finished, onFinished)
                return
            }
            if (insert != null) {
                controller.settleHelpReplySingleRevision(insert, HelpReplyAdoptionInsertResolution.Applied)
            }
            // The binding's lifecycle is preferred. The active lifecycle is used only when there
            // is no binding.
            val lifecycle = binding?.lifecycle ?: controller.activeHelpReplyAdoptionLifecycle
            controller.commitHelpReplyProductFinalAfterIssued(preparedFinal, lifecycle)
            preparedFinal?.result?.promotion?.let { promotion ->
                controller.publishHelpReplyProductPhasePromotion(
                    promotion,
                    binding?.lifecycle ?: controller.activeHelpReplyAdoptionLifecycle,
                )
            }
            controller.helpReplyUiState = HelpReplyGenerationUiState()
            controller.helpReplyStreamingState = null
            controller.rememberLastInsertedHelpReplyForSplitSend(reply, plan.committedText, reply.text)
            controller.markOnboardingHelpReplyCompletedIfNeeded(plan.committedText)
            if (binding != null) {
                // With a binding, the socket is closed gracefully only after the presentation
                // reports it is committed, not at publish time.
                controller.observeHelpReplyAdoptionPresentationCommitted(binding) {
                    controller.completeClaimedHelpReplyTerminal(claim)
                }
                controller.scheduleHelpReplyAdoptionImpression(binding) {
                    // Impressions count only while the binding's lifecycle is still the active
                    // one.
                    binding.lifecycle === controller.activeHelpReplyAdoptionLifecycle
                }
            }
            controller.renderHelpReplyIfCurrent(claim.authority.hostContext)
            // The outcome is reported with the committed text, not the raw reply text.
            controller.reportHelpReplyOutcome(reply.copy(text = plan.committedText))
            commitHelpReplyFinalDone(finished, onFinished)
        }

        /**
         * An empty textToInsert skips the host and publishes at once. Otherwise the host appends
         * textToInsert only if its text still ends with hostTextBeforeGeneration + committedText.
         * For example, with "Hi " before generation and "thanks" already committed, the host must
         * still end with "Hi thanks". If the submit is not admitted, the insert is settled as
         * Rejected and the reply is discarded with a regenerate message.
         */
        internal fun commitHelpReplyFinalSubmitFinalChunk(
            plan: HelpReplyStreamingFinalPlan,
            controller: HelpReplyOverlayController,
            claim: HelpReplyTerminalClaim,
            state: HelpReplyStreamingInsertionState,
            preparedFinal: PreparedHelpReplyProductFinal?,
            binding: HelpReplyAdoptionPresentationBinding?,
            reply: StripContent.HelpReply,
            finished: Ref.BooleanRef,
            onFinished: () -> Unit,
            insert: PreparedHelpReplyAdoptionInsert?,
        ) {
            if (plan.textToInsert.isEmpty()) {
                commitHelpReplyFinalPublishApplied(
                    controller, claim, preparedFinal, binding, reply, plan, finished, onFinished, insert,
                )
                return
            }
            val admitted = controller.featureHost.submit(
                claim.authority.hostContext,
                HostAction.CommitTextIfSuffixMatches(
                    state.hostTextBeforeGeneration + state.committedText,
                    plan.textToInsert,
                ),
            ) { _ ->
                commitHelpReplyFinalPublishApplied(
                    controller, claim, preparedFinal, binding, reply, plan, finished, onFinished, insert,
                )
            }
            if (!admitted) {
                if (insert != null) {
                    controller.settleHelpReplySingleRevision(insert, HelpReplyAdoptionInsertResolution.Rejected)
                }
                commitHelpReplyFinalDiscard(
                    binding,
                    controller,
                    claim,
                    finished,
                    onFinished,
                    HelpReplyAdoptionLifecycleReason.Failed,
                    "流式插入失败，请重新生成",
                )
            }
        }
    }
}
