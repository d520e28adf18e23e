package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyGenerationPlan
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.InternalHelpReplyOverrideClaimResult
import ai.prileno.keyboard.app.InternalHelpReplyOverrideMode
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.helpreply.InternalHelpReplyLocalResult
import ai.prileno.keyboard.app.productaction.ProductContentLifecycle
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplySourceKind
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import android.os.Handler
import java.util.UUID
import java.util.concurrent.ExecutorService
import okhttp3.WebSocket

class HelpReplyOverlayController(
    private val worker: ExecutorService,
    internal val mainHandler: Handler,
    private val selectedPunctuationMode: () -> String,
    private val resolveSessionForApi: () -> AuthSession?,
    private val sha256: (String) -> String,
    private val discardHelpReplySplitSendPreview: () -> Unit,
    private val adoptionActionObserver: AndroidAdoptionObserver,
    private val helpReplySequence: AtomicGenerationEpoch,
) {
    private var activeHelpReplySocket: WebSocket? = null

    private var helpReplyUiState: HelpReplyGenerationUiState? = null

    private var selectedHelpReplyTemplateId: String? = null

    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null

    private var finalHelpReplyProductSnapshot: ProductContentSnapshot? = null

    private var finalHelpReplyProductContent: ProductContentLifecycle? = null

    private var lastHelpReplyProductPhasePromotion: ProductPhasePromotion? = null

    private var lastPublishedHelpReplyProductPromotionId: String? = null

    private var localHelpReplyRequestPending: Boolean = false

    private fun continueHelpReplyGenerationAfterHostRead(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestHostText: String,
        normalizedReplyCountMode: String,
        template: TemplateChoice,
        source: HelpReplyGenerationSource,
        isOnboardingTrial: Boolean,
        adoptionGenerationCause: HelpReplyAdoptionGenerationCause,
        previousAdoptionGeneration: HelpReplyAdoptionGenerationLease?,
    ) {
        // Authority is captured before the acceptance check so a rejected request can retire
        // exactly the generation it saw.
        val startProductPromise =
            captureHelpReplyGenerationAuthority(requestSequence, hostContext, activeHelpReplySocket)
        if (!acceptsHelpReplyRequest(requestSequence, hostContext)) {
            retireExactStaleHelpReplyGeneration(startProductPromise)
            return
        }
        val requestId = "android-help-${UUID.randomUUID()}"
        val sourceProof = helpReplyAdoptionGenerationProof(source, requestHostText, requestId)
        val selectedInternal: InternalHelpReplyOverrideClaimResult.Claimed? =
            if (!isOnboardingTrial) {
                val claimMode =
                    if (normalizedReplyCountMode == "single") {
                        InternalHelpReplyOverrideMode.Single
                    } else {
                        InternalHelpReplyOverrideMode.Multiple
                    }
                // Any mode other than "single" claims as Multiple.
                when (val claimResult = internalHelpReplyOverrideStore.claim(claimMode)) {
                    InternalHelpReplyOverrideClaimResult.Disabled -> {
                        // When the override is disabled, the request continues on the network path
                        // and the pending flag is cleared.
                        localHelpReplyRequestPending = false
                        null
                    }
                    is InternalHelpReplyOverrideClaimResult.Claimed -> claimResult
                    InternalHelpReplyOverrideClaimResult.Exhausted -> {
                        // Each refusal retires the generation and shows its toast, then returns
                        // before any UI or product state is reset.
                        retireExactStaleHelpReplyGeneration(startProductPromise) {
                            finishHelpReplyGenerationWithToast(
                                hostContext,
                                "内部预设回复已用完，请到 App 重置或补充",
                                true,
                            )
                        }
                        return
                    }
                    is InternalHelpReplyOverrideClaimResult.InsufficientForMultiple -> {
                        retireExactStaleHelpReplyGeneration(startProductPromise) {
                            finishHelpReplyGenerationWithToast(
                                hostContext,
                                "剩余回复不足 3 条，无法生成多条",
                                true,
                            )
                        }
                        return
                    }
                    is InternalHelpReplyOverrideClaimResult.Invalid -> {
                        retireExactStaleHelpReplyGeneration(startProductPromise) {
                            finishHelpReplyGenerationWithToast(
                                hostContext,
                                "内部预设回复配置无效，请到 App 检查",
                                true,
                            )
                        }
                        return
                    }
                    InternalHelpReplyOverrideClaimResult.Unavailable -> {
                        retireExactStaleHelpReplyGeneration(startProductPromise) {
                            finishHelpReplyGenerationWithToast(
                                hostContext,
                                "内部预设回复暂时不可用，请稍后重试",
                                true,
                            )
                        }
                        return
                    }
                }
            } else {
                null
            }
        // A locally supplied result retires adoption attribution.
        if (selectedInternal != null) {
            adoptionActionObserver.retireAttributionForLocalResult()
        }
        val productGenerationId = "android-help-product-${UUID.randomUUID()}"
        selectedHelpReplyTemplateId = template.id
        helpReplyUiState = HelpReplyGenerationPlan.started()
        // Streaming insertion state exists only in single-reply mode. Multiple mode leaves it
        // null.
        helpReplyStreamingState =
            if (normalizedReplyCountMode == "single") {
                HelpReplyStreamingInsertionPlan.start(
                    requestHostText,
                    selectedPunctuationMode(),
                    productGenerationId,
                )
            } else {
                null
            }
        // The previous request's product state, split-send context, message and candidates are
        // cleared before the first render, so none of it shows under this request.
        finalHelpReplyProductSnapshot = null
        finalHelpReplyProductContent = null
        lastHelpReplyProductPhasePromotion = null
        lastPublishedHelpReplyProductPromotionId = null
        discardHelpReplySplitSendPreview()
        clearLastInsertedHelpReplySplitSendContext()
        setOverlayMessage(null)
        setOverlayCandidates(emptyList())
        renderHelpReplyIfCurrent(hostContext)

        // Local copies are captured by the listener and requestAuthority. They are refreshed on
        // each accepted frame.
        var uiState = helpReplyUiState
        var streamingState = helpReplyStreamingState
        var socketRef: WebSocket? = null
        val productLifecycle =
            newHelpReplyAdoptionLifecycle(
                requestSequence,
                requestId,
                normalizedReplyCountMode,
                adoptionGenerationCause,
                previousAdoptionGeneration,
                sourceProof,
                if (selectedInternal != null) {
                    localHelpReplyAdoptionDispatcher
                } else {
                    adoptionReporter
                },
            )
        if (selectedInternal != null) {
            // Local results are marked as not expected.
            productLifecycle.notExpected = true
            localHelpReplyRequestPending = false
        }

        // Authority for this request as seen through its current socket and captured states.
        fun requestAuthority(): HelpReplyGenerationAuthority =
            captureHelpReplyGenerationAuthority(requestSequence, hostContext, socketRef, uiState, streamingState)

        // Set only by onFailure. Once set, later frames and failures for this request are dropped.
        var terminalReceived = false
        // lateinit lets one listener instance go to the fixture player, local playback or the
        // socket.
        lateinit var activeListener: HelpReplyStreamListener
        activeListener =
            object : HelpReplyStreamListener {
                override fun onFrame(frame: HelpReplyServerFrame) {
                    // Every callback hops to mainHandler, so request and overlay state is only
                    // touched on that handler's thread.
                    mainHandler.post {
                        if (terminalReceived) return@post
                        // A superseded request, host or socket retires its own generation instead
                        // of rendering.
                        if (!acceptsHelpReplyActiveRequest(requestSequence, hostContext, socketRef)) {
                            retireExactStaleHelpReplyGeneration(requestAuthority())
                            return@post
                        }
                        uiState = helpReplyUiState
                        streamingState = helpReplyStreamingState
                        renderHelpReplyIfCurrent(hostContext)
                    }
                }

                override fun onFailure(error: Throwable) {
                    mainHandler.post {
                        if (terminalReceived) return@post
                        terminalReceived = true
                        val terminalClaim = claimHelpReplyTerminal(requestSequence, hostContext, socketRef)
                        // A null claim means this request no longer owns the terminal, so it only
                        // retires what it captured.
                        if (terminalClaim == null) {
                            retireExactStaleHelpReplyGeneration(requestAuthority())
                            return@post
                        }
                        // A false result means the claimed terminal could not be retired with the
                        // toast. The generation is then retired by its exact authority and
                        // terminal sequence.
                        if (
                            !retireClaimedHelpReplyTerminal(terminalClaim) {
                                finishHelpReplyGenerationWithToast(hostContext, "连接失败，请稍后重试", true)
                            }
                        ) {
                            retireExactStaleHelpReplyGeneration(
                                terminalClaim.authority,
                                terminalClaim.terminalSequence,
                            )
                        }
                    }
                }
            }
        val requestStartFrame =
            HelpReplyStartFrame(
                "preset",
                requestId,
                source.sourceText,
                template.id,
                normalizedReplyCountMode,
                source.kind,
                source.assetIds,
            )
        // Onboarding trials never claim overrides or open a socket. They replay a fixture through
        // the same listener.
        if (isOnboardingTrial) {
            playOnboardingFixtureHelpReply(requestStartFrame, activeListener)
            return
        }

        // Claimed overrides are played as local frames, with no session or network call.
        if (selectedInternal != null) {
            val frames =
                InternalHelpReplyLocalResult.frames(
                    template.id,
                    normalizedReplyCountMode,
                    selectedInternal.revisionID,
                    selectedInternal.startIndex,
                    selectedInternal.replies,
                )
            playLocalHelpReplyFrames(frames, activeListener)
            return
        }

        worker.execute {
            // Superseded requests skip session resolution entirely.
            if (!helpReplySequence.isCurrent(requestSequence)) return@execute
            val session = resolveSessionForApi()
            mainHandler.post {
                // The sequence, host or socket can change while the session is resolved, so this
                // is rechecked on the main thread.
                if (!acceptsHelpReplyActiveRequest(requestSequence, hostContext, socketRef)) {
                    retireExactStaleHelpReplyGeneration(requestAuthority())
                    return@post
                }
                // A missing session ends the request with a login toast through the same terminal
                // claim path.
                if (session == null) {
                    val terminalClaim =
                        claimHelpReplyTerminal(
                            requestSequence,
                            hostContext,
                            socketRef,
                        )
                    if (terminalClaim == null) {
                        retireExactStaleHelpReplyGeneration(requestAuthority())
                        return@post
                    }
                    if (
                        !retireClaimedHelpReplyTerminal(terminalClaim) {
                                finishHelpReplyGenerationWithToast(hostContext, "请先登录", true)
                            }
                    ) {
                        retireExactStaleHelpReplyGeneration(
                            terminalClaim.authority,
                            terminalClaim.terminalSequence,
                        )
                    }
                    return@post
                }
                val socketAttempt =
                    runCatching {
                        startHelpReplyWebSocket(
                            session,
                            requestStartFrame,
                            activeListener,
                            guardedHelpReplyUpgradeCallback(
                                requestSequence,
                                hostContext,
                                { socketRef },
                                { requestAuthority() },
                            ),
                        )
                    }
                val startFailure = socketAttempt.exceptionOrNull()
                if (startFailure != null) {
                    val terminalClaim =
                        claimHelpReplyTerminal(
                            requestSequence,
                            hostContext,
                            socketRef,
                        )
                    if (terminalClaim == null) {
                        retireExactStaleHelpReplyGeneration(requestAuthority())
                        return@post
                    }
                    if (
                        !retireClaimedHelpReplyTerminal(terminalClaim) {
                                finishHelpReplyGenerationWithToast(
                                    hostContext,
                                    startFailure.message ?: "连接失败，请稍后重试",
                                    true,
                                )
                            }
                    ) {
                        retireExactStaleHelpReplyGeneration(
                            terminalClaim.authority,
                            terminalClaim.terminalSequence,
                        )
                    }
                    return@post
                }
                val requestSocket = socketAttempt.getOrNull()
                // The socket is adopted only if the request is still active. Otherwise it is
                // cancelled so no orphaned socket keeps streaming.
                if (acceptsHelpReplyActiveRequest(requestSequence, hostContext, socketRef)) {
                    socketRef = requestSocket
                    activeHelpReplySocket = requestSocket
                    return@post
                }
                retireExactStaleHelpReplyGeneration(requestAuthority())
                requestSocket?.cancel()
            }
        }
    }

    // Fingerprints the request source and fences it to this request and host text; null if hashing fails.
    private fun helpReplyAdoptionGenerationProof(
        source: HelpReplyGenerationSource,
        hostText: String,
        requestId: String,
    ): HelpReplyAdoptionGenerationProof? =
        runCatching {
            val sourceFingerprint =
                when (source.kind) {
                    HelpReplySourceKind.Text ->
                        "text:${source.sourceText.length}:${sha256(source.sourceText)}"

                    HelpReplySourceKind.Images -> {
                        // The NUL separator keeps asset lists apart that would otherwise join to
                        // the same string, e.g. ["ab","c"] and ["a","bc"]. The count prefix also
                        // separates lists of different sizes.
                        val joinedAssetIds = source.assetIds.joinToString("\u0000")
                        "images:${source.assetIds.size}:${sha256(joinedAssetIds)}"
                    }
                }
            HelpReplyAdoptionGenerationProof(
                HelpReplyAdoptionSourceFingerprint(sourceFingerprint),
                HelpReplyAdoptionHostFenceToken("$requestId:${sha256(hostText)}"),
            )
        }.getOrNull()
}
