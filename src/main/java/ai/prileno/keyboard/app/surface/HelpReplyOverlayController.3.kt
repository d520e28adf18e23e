package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.ForceUpdateSignal
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.InternalHelpReplyOverrideStore
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.adoption.ImmediateAdoptionCaptureDispatcher
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSelectionStore
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSourceController
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSourceGate
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadCoordinator
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.productaction.ProductContentRegistry
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.ClientBuildMetadata
import ai.prileno.keyboard.core.HelpReplyOutcomePayload
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.HelpReplyTemplateSnapshot
import android.content.Context
import android.os.Handler
import android.widget.LinearLayout
import java.util.concurrent.ExecutorService
import kotlin.collections.ArrayDeque
import okhttp3.WebSocket

/**
 * Drives the help-reply overlay and its adoption lifecycles. Host state is reached only through
 * the supplied providers and setters, and test hooks are re-read on every use.
 */
class HelpReplyOverlayController(
    private val context: Context,
    private val service: ExecutorService,
    private val handler: Handler,
    private val host: FeatureHost,
    private val clientBuildMetadataProvider: () -> ClientBuildMetadata,
    private val overlayContainerProvider: () -> LinearLayout?,
    private val imeUpgradeRequiredProvider: () -> ForceUpdateSignal?,
    private val currentEditorActionProvider: () -> Int,
    private val currentReturnKeyTitleProvider: () -> String,
    private val currentPrivateImeOptionsProvider: () -> String,
    private val hostPackageNameProvider: () -> String?,
    private val getOverlayMessage: () -> String,
    private val setOverlayMessageValue: (String) -> Unit,
    private val getOverlayCandidates: () -> List<StripContent.Opening>,
    private val setOverlayCandidatesValue: (List<StripContent.Opening>) -> Unit,
    private val requestPasswordGateCompletion: (() -> Unit) -> AdoptionPasswordGateCompletion?,
    private val removeHelpReplyAdoptionRequest: (Any, String) -> Unit,
    private val completePasswordGate: (AdoptionPasswordGate) -> Unit,
    private val handleOnboardingPracticeContinue: (Boolean) -> Unit,
    private val splitSendGestureUnavailable: () -> Unit,
    private val runHelpReplyVisualRefresh: (Any?, Any?, HelpReplyVisualRefresh) -> HelpReplyRenderSignal,
    private val replaceHelpReplyAdoptionRequest: (Any, String) -> Unit,
    private val updateKeyboardVisualCommitState: (Any?, Any?, Any?) -> Unit,
    private val isBrandVisualAvailable: () -> Boolean,
    private val setCurrentOverlay: (ProtectedSurfaceScreen) -> Unit,
    private val handlePrivacyExit: () -> Unit,
    private val openGuildMember: () -> Unit,
    private val handleProductKillSwitch: () -> Unit,
    private val handleCurrentOnboardingGenerationCompleted: () -> Unit,
    private val isCurrentOnboardingPracticeQualificationSurface: () -> Boolean,
    private val openTrustSettings: () -> Unit,
    private val clearCurrentOverlay: () -> Unit,
    private val updateCurrentOverlaySurfaceModel: () -> Unit,
    private val hasCurrentFeatureSessionContext: () -> Boolean,
    private val refreshKeyCaps: () -> Unit,
    private val setKeyboardView: (Any) -> Unit,
    private val getSplitSendPreview: () -> SplitSendPreviewState?,
    private val setSplitSendPreviewValue: (SplitSendPreviewState?) -> Unit,
    private val getActiveSplitSendGesture: () -> ActiveSplitSendGesture,
    private val setActiveSplitSendGestureValue: (ActiveSplitSendGesture) -> Unit,
    private val getKeyboardBody: () -> LinearLayout?,
    private val setKeyboardHeight: (Int) -> Unit,
    private val helpReplyTemplateFetcherForTestProvider: () -> (AuthSession) -> HelpReplyTemplateSnapshot?,
    private val helpReplyWebSocketStarterForTestProvider: () -> (AuthSession, HelpReplyStartFrame, HelpReplyStreamListener) -> WebSocket?,
    private val helpReplyOutcomeReporterForTestProvider: () -> (AuthSession, String, HelpReplyOutcomePayload) -> Unit,
    private val keyboardHeightForSignal: (Int) -> Int,
    private val adoptionReporterProvider: () -> AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>,
    private val registry: ProductContentRegistry,
    private val observer: AndroidAdoptionObserver,
    private val onCommitResolvedForPasswordGateCompletion: (Any?) -> Unit = {},
) {
    // At most one lifecycle is active; replacing or closing it makes older lifecycles stale.
    private var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
    // Only valid while its lifecycle is the active one; cleared whenever a new lifecycle starts.
    private var activeHelpReplyAdoptionPresentation: HelpReplyAdoptionPresentationBinding? = null
    private var activeHelpReplyGestureOwner: SplitSendGestureOwner? = null
    internal var activeHelpReplySocket: WebSocket? = null
    private var activeHelpReplyTemplatePressContext: FeatureHostContext? = null
    // True while one queued adoption observation has started and not yet called done.
    private var helpReplyAdoptionObservationInFlight: Boolean = false
    // Assigning the legacy draft text rebuilds the structured text source state from it. The
    // exception is a write made while isSynchronizingHelpReplyTextSource is true, which must not
    // overwrite the state it came from.
    internal var helpReplyDraftSource: String? = null
        set(value) {
            field = value
            if (!isSynchronizingHelpReplyTextSource) {
                helpReplyTextSourceState = HelpReplyTextSourceState.fromLegacyText(value)
            }
        }
    // Nesting depth of runHelpReplyProductEffectBeforeObservations; observations drain only when
    // it returns to 0.
    private var helpReplyProductEffectDepth: Int = 0
    internal var helpReplySourceIsOnboarding: Boolean = false
    internal var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var helpReplyTemplateRefreshRenderPending: Boolean = false
    // Set while the structured text source writes the legacy draft text, so the setter does not
    // feed it back.
    private var isSynchronizingHelpReplyTextSource: Boolean = false
    private var renderedHelpReplyTemplatePresentation: HelpReplyTemplatePresentationSnapshot? = null
    private var renderedHostContext: FeatureHostContext? = null
    internal var seedOnboardingHelpReplySource: Boolean = false
    internal var selectedHelpReplyTemplateId: String? = null

    // Resolved from the context on each read, so the palette follows the current context.
    private val uiColors: AkUi.Palette get() = AkUi.palette(context)
    // Lazy, so the override store is built on first use and reads the host lazily through its
    // lambda.
    private val internalHelpReplyOverrideStore by lazy {
        InternalHelpReplyOverrideStore { host.readBounded() }
    }
    // Local dispatcher with its own reporter. The active lifecycle defaults to the
    // provider-supplied adoptionReporter instead.
    private val localHelpReplyAdoptionDispatcher by lazy {
        ImmediateAdoptionCaptureDispatcher(
            reporter = HelpReplyAdoptionReporter(
                appContext = context.applicationContext,
                registry = registry,
                observer = observer,
                clientBuildMetadata = clientBuildMetadataProvider,
            ),
        )
    }
    private val helpReplyImageSelectionStore by lazy { HelpReplyImageSelectionStore() }
    private val helpReplyImageSourceGate by lazy {
        HelpReplyImageSourceGate(
            clientBuildMetadata = clientBuildMetadataProvider,
            mainHandler = handler,
        )
    }
    // The legacy chain starter never starts anything. It completes at once with a deferred result
    // carrying the same session, generation and context plus the text-only proof.
    private val helpReplyImageUploader by lazy {
        HelpReplyImageUploadCoordinator(
            validator = HelpReplyImageValidatorImpl(blockRemoteSplicers = true),
            clientBuildMetadata = clientBuildMetadataProvider,
            legacyChainStarter = HelpReplyLegacyChainStarter { authSession, senderAuthSessionGeneration, context, callback ->
                callback.onComplete(
                    HelpReplyLegacyChainStartResult.SameSubmitContextCompletionDeferred(
                        authSession = authSession,
                        senderAuthSessionGeneration = senderAuthSessionGeneration,
                        context = context,
                        textOnlyProof = HelpReplyImageTextOnlyProof,
                    ),
                )
            },
            mainHandler = handler,
        )
    }
    // Built lazily, and its own failure hook calls back into this instance. The hook therefore
    // runs only after initialization has finished.
    private val helpReplyImageSourceController: HelpReplyImageSourceController by lazy {
        HelpReplyImageSourceController(
            currentAuthSession = { host.readBounded() },
            currentUser = { host.readBounded() },
            adoptionEnabled = { SideChannelAdoptionPreference.isEnabledBlocking(instanceContext(context.applicationContext)) },
            stagedBindingStillShowsRuntimeSession = { staged -> host.isShowing() && host.readBounded() == staged },
            resolveBinding = { staged ->
                resolveExactImageBearingRuntimeBinding(
                    expectedConversationId = staged.clientHelpReplySessionId,
                    authSession = staged.auth,
                    hostInstance = { host.hostInstance },
                    textBindingKeyFactory = { textBinding -> textBinding.keyOrNull() },
                    getSplitSendPreview = { splitSendPreview },
                    getActiveSplitSendGesture = { activeSplitSendGesture },
                    currentReplyCountMode = helpReplyUiState::replyCountMode,
                    currentFieldContextGeneration = { field, textBinding ->
                        exposeFieldContextGeneration(field, textBinding).token
                    },
                )
            },
            isBindingCurrent = { binding -> isActiveExactImageBearingRuntimeBinding(binding, hostInstance = host.hostInstance) },
            hostInstance = { host.hostInstance },
            selectionStore = helpReplyImageSelectionStore,
            sourceGate = helpReplyImageSourceGate,
            uploader = helpReplyImageUploader,
            reporter = HelpReplyImageTransferReporter(
                fetchTemplate = { authSession -> helpReplyTemplateFetcherForTest(authSession) },
                firstSubmit = { authSession, event -> helpReplyOutcomeReporterForTest(authSession, HelpReplyOutcomeReporterImpl.PATH_TRANSFER, event) },
                adoption = { authSession, eventId, event -> helpReplyOutcomeReporterForTest(authSession, "$ADOPTION_PATH_PREFIX$eventId", event) },
                offerImageTransferDeletionRoots = { authSession, bindingId, rootIds ->
                    registry.offerImageTransferDeletionRoots(
                        authSession = authSession,
                        bindingId = bindingId,
                        checkpoint = MiniAppImageTransferCheckpoint(MiniAppImageTransferProgress.CONSUMED, null),
                        proposedRootIds = rootIds.map(MiniAppImageTransferRootId::value).toSet(),
                    )
                },
                prepareReadyAdoptionDelivery = observer::prepareStagedAdoptionDeliveryBeforeConsumption,
                generationFromReady = { authSession, acknowledgedRequestId, reportId, cause, expectationWindowEnded ->
                    if (expectationWindowEnded) {
                        // Once the expectation window has ended, the observer is not consulted and
                        // the result is always a plain generation without adoption.
                        AdoptionObserverExecutionHandoff.GeneratedForAuthenticatedSubmitWithoutAdoption
                    } else {
                        observer.generationFromHelpReplyReady(
                            authSession = authSession,
                            requestId = acknowledgedRequestId,
                            helpReplyReportId = reportId,
                            replyCountMode = "image_transfer_v1",
                            generationCause = cause,
                        )
                    }
                },
                finishAdoption = observer::finishAdoptionDelivery,
                incrementAdoptionRetryBudget = observer::incrementAdoptionDeliveryRetryBudget,
                faultInjector = observer.imageTransferFaultInjector,
                clientBuildMetadata = clientBuildMetadataProvider,
                mainHandler = handler,
            ),
            generatedContextRootHolder = MiniAppImageTransferGeneratedContextRootHolder(
                service = MiniAppImageTransferGeneratedContextRootService(),
            ),
            appContext = context.applicationContext,
            sessionToken = { host.sessionTokenForExactRender() },
            startNewSerial = { callback -> service.submit { callback.onNewHostSerial() } },
            setCompositionFieldAllowlistReadOnly = { allowlist -> host.setCompositionFieldAllowlistReadOnly(allowlist) },
            pasteHandleCurrentAdoptionReadiness = { helpReplyStateDirectly -> handlePrivacyExit() },
            refreshHostState = { state ->
                if (state.stagedAuth is PasteStagedAuth.Present) {
                    // Refresh the host cache before reading the bound snapshot.
                    service.submit { host.requestExactHostSnapshotAsync() }
                    val recoveredSnapshot = host.readBounded()
                    if (recoveredSnapshot != null) {
                        discardIncompatibleActivePasteSession(recoveredSnapshot, host.hostInstance)
                    }
                }
                reconcileExposedPasteStateWithActiveSession()
            },
            armInstallLongPress = observer::armInstallLongPress,
            cancelInstallLongPress = observer::cancelInstallLongPress,
            observeWriteFailure = { exactGeneration, text, hostInstance, binding ->
                observer.handleWriteFailure(exactGeneration, text, adoptionRequestSessionId = null, hostInstance, binding)
            },
            beginSourcePreparation = observer::beginAdoptionSourcePreparation,
            completeSourcePreparationBeforeGeneration = observer::completeAdoptionSourcePreparationBeforeGeneration,
            completeSourcePreparationBeforeGenerationFailure = observer::completeGenerationFailureDuringAdoptionSourcePreparation,
            bindEnrollmentSelectionLifecycle = { selection, request ->
                selection.bindAdoptionEnrollmentLifecycle(
                    ownership = request.adoptionEnrollmentOwnership,
                    observer = request.adoptionEnrollmentObserver,
                    authTarget = request.authTarget,
                )
            },
            completeEnrollmentSourcePreparation = { capability, outcome, candidateCreated, recordFinalization, success, close ->
                capability.source.completeEnrollmentSourcePreparation(capability, outcome, candidateCreated, recordFinalization, success, close)
            },
            mainHandler = handler,
            offerAdoptionImage = { capability, exactGeneration ->
                observer.offerAdoptionImageTransferRoot(
                    exactGeneration = exactGeneration,
                    targetSessionId = capability.target.targetSessionId,
                    hostInstance = capability.target.hostInstance,
                    documentGenerationId = capability.target.documentGenerationId,
                    preparedGeneration = capability.preparedExactGeneration,
                    capability = capability.adoptionCapability as? AdoptionImageTransferSourceCapability,
                )
            },
            canContinueWithoutAdoption = observer::canContinuePreparationWithoutAdoption,
            emitAuditWithoutName = observer::emitEnrollmentAuditWithoutProductName,
            emitAudit = observer::emitEnrollmentAudit,
            resolveSoftComposition = { request -> observer.resolveEnrollmentSoftComposition(request.target, request.context, request.operationClock, request.sourceClock) },
            bindVisualRecoveryLifecycle = { selection, presentationSessionId ->
                selection.bindVisualRecoveryLifecycle(presentationSessionId)
            },
            retryableRecoveryGeneration = { authSession ->
                if (host.isShowing()) {
                    // Recovery goes through the observer only while the host is showing; otherwise
                    // it falls back to generation without adoption.
                    observer.retryableRecoveryGenerationForAuthenticatedHelpReplySubmit(authSession)
                } else {
                    AdoptionObserverExecutionHandoff.GeneratedForAuthenticatedSubmitWithoutAdoption
                }
            },
            presentDeferredVisualReservationFailure = { message ->
                helpReplyImageSourceController.unregisterDeferredVisualRecovery(
                    helpReplyUiState.deferredVisualRecoverySessionId,
                )
                val presentationBinding = activeHelpReplyAdoptionPresentation?.takeIf { binding ->
                    host.isShowing() &&
                        isCurrentHelpReplyAdoptionLifecycle(binding.lifecycle) &&
                        (binding.sessionId == helpReplyUiState.sessionId ||
                            binding.sessionId == helpReplyUiState.deferredVisualRecoverySessionId)
                }
                helpReplyUiState = helpReplyUiState.copy(
                    status = HelpReplyGenerationStatus.FAILED,
                    error = "加入时没有保留有效历史，分析已暂停。稍后再试。",
                    providerErrorMessage = message,
                    deferredVisualRecoverySessionId = null,
                )
                if (presentationBinding != null) {
                    // A missing generation returns false from the whole failure hook without
                    // finalizing. When finalization is refused, the enrollment source is finished
                    // as FAILED here instead of through the finish callback.
                    val finalized = observer.finalizeGenerationFailureReport(
                        presentationBinding.lifecycle.generation ?: return@HelpReplyImageSourceController false,
                        FAILURE_REASON_PROVIDER_ERROR,
                    ) {
                        enqueueGenerationFailureReportFinish(
                            lifecycle = presentationBinding.lifecycle,
                            reason = HelpReplyAdoptionLifecycleReason.FAILED_UNCLASSIFIED,
                        ) { disposition ->
                            completeHelpReplyGenerationFailurePresentation(
                                binding = presentationBinding,
                                disposition = disposition,
                                reason = HelpReplyAdoptionLifecycleReason.FAILED_UNCLASSIFIED,
                            )
                        }
                    }
                    // Only the non-finalized path ends the enrollment source directly; the
                    // finalized path ends it inside the queued finish.
                    if (!finalized) {
                        finishPreviouslyPresentedEnrollmentSource(
                            presentationBinding.lifecycle,
                            AdoptionEnrollmentSourcePreparationOutcome.FAILED,
                        )
                    }
                    finalized
                } else {
                    false
                }
            },
            presentDeferredVisualRecovery = { authSession, destinationConsent, stagedAuth ->
                extendHelpReplyResultUntilDestinationPreparationSettles(destinationConsent)
                beginHelpReplyGenerationAfterConsumerPreparation(
                    authSession,
                    "POST_FIELD_TRUE",
                    observerAlreadyRetryCleared = true,
                    destinationConsent = destinationConsent,
                    exactInspectionCapability = null,
                    ingressProof = null,
                ) { behavior ->
                    behavior.completeHelpReplyImageSourceOwnership(
                        HelpReplyImageSourceOwnership.RecoveryCompleted(stagedAuth),
                    )
                }
                HelpReplyDeferredVisualRecoveryHandoffResult.Started
            },
            precommitDeferredVisualPresentationSecurity = { stagedAuth, bindingKey, hostEpoch, fieldGeneration, operationClock, operationToken, callback ->
                startBrandScopedPrivacyChecks(
                    authSession = stagedAuth.auth,
                    staleGeneration = host.currentSessionGeneration(),
                    phase = "HELP_REPLY_DEFERRED_PRESENTATION_PRECOMMIT",
                    hostInstance = host.hostInstance,
                    hostSessionEpoch = hostEpoch,
                    productName = HelpReplyOverlayProductName,
                    textBindingKey = bindingKey,
                    fieldContextGeneration = fieldGeneration,
                    driveStore = observer.previewClientDrive,
                    historyCaptureEnabled = { historyGeneration ->
                        observer.previewClientDrive.isHelpReplyGenerationStillCurrentForHistoryCapture(historyGeneration)
                    },
                    ids = AdoptionObservationIds.forBinding(bindingKey, stagedAuth.clientHelpReplySessionId),
                    callback = { featuresResolved ->
                        val current =
                            host.isShowing() &&
                                host.readBounded() == stagedAuth &&
                                host.hostInstance === hostEpoch.hostInstance &&
                                host.currentSessionGeneration() == hostEpoch.sessionGeneration &&
                                activePasteStagedAuth === operationClock.stagedAuth &&
                                helpReplyImageSourceController.ownsNonTerminalPaste(operationToken)
                        if (!current || !featuresResolved.success) {
                            // A stale session or failed feature resolution clears brand-scoped
                            // state at the product session boundary. The callback receives true
                            // only when both checks pass.
                            observer.clearBrandScopedSafeState(AdoptionBrandClearContext.productSessionBoundary())
                        }
                        callback(current && featuresResolved.success)
                    },
                )
            },
            bindVisualOwnerGate = { resolveOwner ->
                visualOwnerWritebackGate.bind { resolveOwner() }
            },
        )
    }
    // These getters call their provider on every read, so no host value is cached in this
    // controller.
    private val overlayContainer: LinearLayout? get() = overlayContainerProvider()
    private val imeUpgradeRequired: ForceUpdateSignal? get() = imeUpgradeRequiredProvider()
    private val currentEditorAction: Int get() = currentEditorActionProvider()
    private val currentReturnKeyTitle: String get() = currentReturnKeyTitleProvider()
    private val currentPrivateImeOptions: String get() = currentPrivateImeOptionsProvider()
    private val hostPackageName: String? get() = hostPackageNameProvider()
    private val clientBuildMetadata: ClientBuildMetadata get() = clientBuildMetadataProvider()
    private val helpReplyTemplateFetcherForTest: (AuthSession) -> HelpReplyTemplateSnapshot? get() = helpReplyTemplateFetcherForTestProvider()
    private val helpReplyWebSocketStarterForTest: (AuthSession, HelpReplyStartFrame, HelpReplyStreamListener) -> WebSocket? get() = helpReplyWebSocketStarterForTestProvider()
    private val helpReplyOutcomeReporterForTest: (
        AuthSession,
        String,
        HelpReplyOutcomePayload,
    ) -> Unit get() = helpReplyOutcomeReporterForTestProvider()
    private val adoptionReporter: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter> get() = adoptionReporterProvider()
    // Reads and writes go straight to the owner through the supplied accessors; this class keeps
    // no copy.
    private var overlayMessage: String
        get() = getOverlayMessage()
        set(value) {
            setOverlayMessageValue(value)
        }
    private var overlayCandidates: List<StripContent.Opening>
        get() = getOverlayCandidates()
        set(value) {
            setOverlayCandidatesValue(value)
        }
    private var splitSendPreview: SplitSendPreviewState?
        get() = getSplitSendPreview()
        set(value) {
            setSplitSendPreviewValue(value)
        }
    private var activeSplitSendGesture: ActiveSplitSendGesture
        get() = getActiveSplitSendGesture()
        set(value) {
            setActiveSplitSendGestureValue(value)
        }
    internal var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationUiState()
    internal var helpReplyPasteMode: HelpReplyPasteMode = HelpReplyPasteMode.DEFAULT
    // Each generation takes a token from this epoch; lifecycles whose token is no longer current
    // are ignored.
    private val helpReplySequence = AtomicGenerationEpoch()
    private var helpReplyTextSourceState: HelpReplyTextSourceState = HelpReplyTextSourceState.fromLegacyText(null)
    // FIFO queue of adoption observations, run one at a time by
    // drainHelpReplyAdoptionObservations.
    private val pendingHelpReplyAdoptionObservations =
        ArrayDeque<() -> Unit>()

    // Observations queued while an effect runs stay pending until the outermost effect returns,
    // even for nested calls. Depth 0 -> 1 -> 2 -> 1 -> 0 drains only on the last step. The finally
    // block keeps the count balanced and still drains when the action throws.
    private fun runHelpReplyProductEffectBeforeObservations(action: () -> Unit) {
        helpReplyProductEffectDepth++
        try {
            action()
        } finally {
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    // Wraps the action so the single in-flight slot is released exactly once, either by the action
    // calling done or by a thrown exception. An action that returns without ever calling done
    // keeps the slot held and stalls every later observation. Exceptions from the action are
    // swallowed here.
    private fun enqueueHelpReplyAdoptionObservation(
        action: (() -> Unit) -> Unit,
    ) {
        pendingHelpReplyAdoptionObservations.addLast {
            var completed = false
            // Releases the in-flight slot at most once and lets the next queued observation run.
            val done: () -> Unit = {
                if (!completed) {
                    completed = true
                    helpReplyAdoptionObservationInFlight = false
                    drainHelpReplyAdoptionObservations()
                }
            }
            if (runCatching { action(done) }.exceptionOrNull() != null) {
                done()
            }
        }
        drainHelpReplyAdoptionObservations()
    }

    // Runs at most one queued observation at a time, in FIFO order. It waits while any product
    // effect is open or an earlier observation has not called done. The in-flight flag is set
    // before next() runs, so a drain re-entered from inside next() returns early.
    private fun drainHelpReplyAdoptionObservations() {
        if (helpReplyProductEffectDepth > 0 || helpReplyAdoptionObservationInFlight) return
        val next = pendingHelpReplyAdoptionObservations.removeFirstOrNull() ?: return
        helpReplyAdoptionObservationInFlight = true
        next()
    }

    // Adds 0.5 before truncating, so non-negative values round half up. For example, 10 dp at
    // density 2.625 is 26.25 + 0.5 = 26.75, giving 26 px.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun dp(value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    // Replaces the top byte with the alpha and keeps the RGB bits. Alpha is clamped to 0..255. For
    // example, 0xFF336699 with alpha 128 gives 0x80336699, and alpha 300 gives 0xFF336699.
    private fun colorWithAlpha(color: Int, alpha: Int): Int {
        return (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
    }

    // Drops every handle that lets a rendered surface, gesture or template press act on this
    // controller. It also cancels a pending template refresh render.
    private fun retireHelpReplyInteractionAuthority() {
        renderedHostContext = null
        activeHelpReplyGestureOwner = null
        activeHelpReplyTemplatePressContext = null
        helpReplyTemplateRefreshRenderPending = false
        renderedHelpReplyTemplatePresentation = null
    }

    // Creating a lifecycle makes it the active one and drops any presentation binding. That
    // binding belonged to the previous lifecycle.
    private fun newHelpReplyAdoptionLifecycle(
        sequence: AtomicGenerationEpoch.Token,
        requestId: String,
        replyCountMode: String,
        generationCause: HelpReplyAdoptionGenerationCause,
        previousGeneration: HelpReplyAdoptionGenerationLease?,
        generationProof: HelpReplyAdoptionGenerationProof,
        reporter: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter> = adoptionReporter,
    ): HelpReplyAdoptionLifecycle {
        val lifecycle = HelpReplyAdoptionLifecycle(
            sequence = sequence,
            reporter = reporter,
            requestId = requestId,
            replyCountMode = replyCountMode,
            generationCause = generationCause,
            previousGeneration = previousGeneration,
            generationProof = generationProof,
        )
        activeHelpReplyAdoptionLifecycle = lifecycle
        activeHelpReplyAdoptionPresentation = null
        return lifecycle
    }

    // A lifecycle counts as current only by identity with the active one, while not closed and
    // while its sequence token is still the latest. Any one of these failing makes callbacks for
    // it stale.
    private fun isCurrentHelpReplyAdoptionLifecycle(
        lifecycle: HelpReplyAdoptionLifecycle,
    ): Boolean = activeHelpReplyAdoptionLifecycle === lifecycle &&
        !lifecycle.closed &&
        helpReplySequence.isCurrent(lifecycle.sequence)

    // Marks a lifecycle ready at most once, and only while it is the active one with a current
    // sequence. ready is set before the notExpected check, so readiness is recorded even when no
    // observation is queued. readyPreparing blocks a second enqueue while the first is still
    // pending.
    private fun bindHelpReplyAdoptionGenerationReady(
        lifecycle: HelpReplyAdoptionLifecycle,
        recordId: String,
    ) {
        if (activeHelpReplyAdoptionLifecycle !== lifecycle ||
            !helpReplySequence.isCurrent(lifecycle.sequence) ||
            lifecycle.ready ||
            lifecycle.readyPreparing
        ) {
            return
        }
        lifecycle.ready = true
        if (lifecycle.notExpected) return
        lifecycle.readyPreparing = true
        val readyFence = HelpReplyReadyFence(
            lifecycle = lifecycle,
            sequence = lifecycle.sequence,
        )
        enqueueHelpReplyAdoptionObservation(
            HelpReplyAdoptionReadyObservation(
                lifecycle = lifecycle,
                readyFence = readyFence,
                requestId = lifecycle.requestId,
                helpReplyReportId = recordId,
                replyCountMode = lifecycle.replyCountMode,
                generationCause = lifecycle.generationCause,
                previousGeneration = lifecycle.previousGeneration,
                generationProof = lifecycle.generationProof,
                owner = this,
            ),
        )
    }

    // The active reference is cleared before the closed check. An already-closed lifecycle is
    // therefore still detached, but its generation is never closed twice. The presentation binding
    // is dropped only if it belongs to this same lifecycle.
    private fun closeActiveHelpReplyAdoptionLifecycle(
        reason: HelpReplyAdoptionLifecycleReason,
    ) {
        val lifecycle = activeHelpReplyAdoptionLifecycle ?: return
        activeHelpReplyAdoptionLifecycle = null
        if (activeHelpReplyAdoptionPresentation?.lifecycle === lifecycle) {
            activeHelpReplyAdoptionPresentation = null
        }
        if (lifecycle.closed) return
        lifecycle.closed = true
        lifecycle.generation?.let { generation ->
            closeGeneration(lifecycle.reporter, generation, reason)
        }
    }

    // Does nothing unless this exact instance is still active, so a late close for a replaced
    // lifecycle cannot end its successor.
    private fun closeExactHelpReplyAdoptionLifecycle(
        lifecycle: HelpReplyAdoptionLifecycle,
        reason: HelpReplyAdoptionLifecycleReason,
    ) {
        if (activeHelpReplyAdoptionLifecycle === lifecycle) {
            closeActiveHelpReplyAdoptionLifecycle(reason)
        }
    }
}
