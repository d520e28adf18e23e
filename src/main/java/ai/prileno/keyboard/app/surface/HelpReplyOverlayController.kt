/*
 * Runs the help-reply keyboard overlay. It builds the overlay views, takes a pasted text or
 * picked-image source, and starts a reply generation over a WebSocket or replays local or
 * onboarding frames instead. It streams the reply into the host editor and reports adoption and
 * outcome events. Generations, toasts and template refreshes are fenced by AtomicGenerationEpoch
 * tokens, so a callback whose token, host context, socket or UI state is stale retires itself
 * instead of touching shared state. Adoption observations run one at a time from a FIFO queue,
 * which is held back while a product effect is open. The lifecycle entry points withdraw the
 * active socket and hand back an action that cancels it, for the caller to run later.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.AndroidDiagnosticLogger
import ai.prileno.keyboard.app.AndroidDiagnosticProcessRole
import ai.prileno.keyboard.app.AndroidDiagnosticValue
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyExperiencePlan
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyExperienceState
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyLaunchDecision
import ai.prileno.keyboard.app.AndroidOnboardingHelpReplyLaunchPlan
import ai.prileno.keyboard.app.AndroidSpotlightOverlayView
import ai.prileno.keyboard.app.AndroidWebSocketDiagnosticObserver
import ai.prileno.keyboard.app.AppBuildConfig
import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.app.CachedHelpReplyTemplateSnapshot
import ai.prileno.keyboard.app.ForceUpdateSignal
import ai.prileno.keyboard.app.GeneratedTextPunctuationFormatter
import ai.prileno.keyboard.app.HelpReplyGenerationPlan
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyKeyboardToast
import ai.prileno.keyboard.app.HelpReplyOverlaySpec
import ai.prileno.keyboard.app.HelpReplySplitSendPlan
import ai.prileno.keyboard.app.HelpReplyStreamingFinalPlan
import ai.prileno.keyboard.app.HelpReplyStreamingFinalStatus
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionPlan
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.HelpReplyTemplateCacheScope
import ai.prileno.keyboard.app.HelpReplyTemplateEmptyPresentation
import ai.prileno.keyboard.app.HelpReplyTemplateEmptyStatePlan
import ai.prileno.keyboard.app.HelpReplyTemplateSnapshotSaveResult
import ai.prileno.keyboard.app.HelpReplyTemplateSnapshotStore
import ai.prileno.keyboard.app.HelpReplyToastStyle
import ai.prileno.keyboard.app.HelpReplyUtilityAction
import ai.prileno.keyboard.app.InternalHelpReplyOverrideActivation
import ai.prileno.keyboard.app.InternalHelpReplyOverrideClaimResult
import ai.prileno.keyboard.app.InternalHelpReplyOverrideMode
import ai.prileno.keyboard.app.InternalHelpReplyOverrideStore
import ai.prileno.keyboard.app.KeyboardMembershipSource
import ai.prileno.keyboard.app.OpeningPickerRequest
import ai.prileno.keyboard.app.OpeningPickerResultStore
import ai.prileno.keyboard.app.PhotoPickerProxyActivity
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.app.SplitSendGesturePlan
import ai.prileno.keyboard.app.SplitSendPreviewMode
import ai.prileno.keyboard.app.SplitSendPreviewSource
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.helpreply.AgentKeyboardHelpReplyImageAssetTransport
import ai.prileno.keyboard.app.helpreply.HelpReplyImageAssetPreparer
import ai.prileno.keyboard.app.helpreply.HelpReplyImageOrigin
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSelectionState
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSelectionStore
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSourceController
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSourceGate
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadCoordinator
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadState
import ai.prileno.keyboard.app.helpreply.HelpReplySelectedImage
import ai.prileno.keyboard.app.helpreply.InternalHelpReplyLocalResult
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.optionalLongValue
import ai.prileno.keyboard.app.productaction.FinalReconciliation
import ai.prileno.keyboard.app.productaction.ProductContentLifecycle
import ai.prileno.keyboard.app.productaction.ProductContentPhase
import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.productaction.ProductContentRegistry
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.productaction.ProductFinalReconciliationResult
import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AndroidClientContext
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata
import ai.prileno.keyboard.core.HelpReplyCandidate
import ai.prileno.keyboard.core.HelpReplyDelta
import ai.prileno.keyboard.core.HelpReplyOutcomePayload
import ai.prileno.keyboard.core.HelpReplyServerFrame
import ai.prileno.keyboard.core.HelpReplySourceKind
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.HelpReplyTemplate
import ai.prileno.keyboard.core.HelpReplyTemplateSnapshot
import ai.prileno.keyboard.core.HelpReplyWebSocketClient
import ai.prileno.keyboard.core.OnboardingFixtureHelpReply
import ai.prileno.keyboard.core.PresetReplyTypewriterPlan
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.MalformedURLException
import java.util.UUID
import java.util.concurrent.ExecutorService
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

// State of the help-reply overlay: adoption, split-send gesture, product content,
// template and clipboard state, plus the callbacks the overlay is wired with.
internal class HelpReplyOverlayController(
    private val context: Context,
    private val worker: ExecutorService,
    internal val mainHandler: Handler,
    internal val featureHost: FeatureHost,
    private val renderOverlayContent: () -> Unit,
    private val selectedPunctuationMode: () -> String,
    private val sessionOrNull: () -> AuthSession?,
    private val resolveSessionForApi: () -> AuthSession?,
    private val apiClient: () -> AgentKeyboardApiClient,
    private val backendEnvironment: () -> BackendEnvironment,
    private val packageVersionName: () -> String,
    private val packageVersionCode: () -> String,
    private val sha256: (String) -> String,
    private val clientBuildMetadataProvider: () -> ClientBuildMetadata,
    internal val handleImeUpgradeRequired: (ApiError.UpgradeRequired) -> Unit,
    private val overlayHeader: (FeatureHostContext) -> LinearLayout,
    private val imeUpgradePanel: (ForceUpdateSignal, FeatureHostContext) -> LinearLayout,
    private val spaceView: (Int) -> View,
    private val matchOverlayHeight: (Int) -> LinearLayout.LayoutParams,
    private val keyUtilityBackground: () -> StateListDrawable,
    private val setKeyboardIcon: (TextView, Int, Int) -> Unit,
    private val cancelSplitSendPreview: (SplitSendPreviewState, SplitSendGestureOwner?) -> Boolean,
    private val updateSplitSendPreviewCancellation: (SplitSendPreviewState, SplitSendGestureOwner?, Float) -> SplitSendPreviewState,
    private val discardHelpReplySplitSendPreview: () -> Unit,
    private val openMembershipOverlay: (KeyboardMembershipSource) -> Unit,
    private val isOverlayContainerInitialized: () -> Boolean,
    private val overlayContainerProvider: () -> LinearLayout,
    internal val isHelpReplyMode: () -> Boolean,
    private val requestShowSelf: () -> Unit,
    private val imeUpgradeRequiredProvider: () -> ForceUpdateSignal?,
    private val currentEditorActionProvider: () -> Int,
    private val currentReturnKeyTitleProvider: () -> String,
    private val currentPrivateImeOptionsProvider: () -> String,
    private val hostPackageNameProvider: () -> String,
    private val getOverlayMessage: () -> String?,
    private val setOverlayMessageValue: (String?) -> Unit,
    private val getOverlayCandidates: () -> List<StripContent.Opening>,
    private val setOverlayCandidatesValue: (List<StripContent.Opening>) -> Unit,
    private val getSplitSendPreview: () -> SplitSendPreviewState?,
    private val setSplitSendPreviewValue: (SplitSendPreviewState?) -> Unit,
    private val getActiveSplitSendGesture: () -> ActiveSplitSendGesture?,
    private val setActiveSplitSendGestureValue: (ActiveSplitSendGesture?) -> Unit,
    private val helpReplyTemplateFetcherForTestProvider: () -> ((AuthSession) -> HelpReplyTemplateSnapshot)?,
    private val helpReplyWebSocketStarterForTestProvider: () -> ((AuthSession, HelpReplyStartFrame, HelpReplyStreamListener) -> WebSocket)?,
    private val helpReplyOutcomeReporterForTestProvider: () -> ((AuthSession, String, HelpReplyOutcomePayload) -> Unit)?,
    private val openTemplateLayoutHandoff: (FeatureHostContext) -> Unit,
    private val adoptionReporterProvider: () -> AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>,
    private val productContentRegistry: ProductContentRegistry,
    internal val adoptionActionObserver: AndroidAdoptionObserver,
    private val refreshSessionAfterUnauthorized: (AuthSession) -> AuthSession?,
) {
    // Generation UI state that rendering reads: isGenerating greys out and disables most controls,
    // and toast drives the toast panel. Code here replaces it with new instances instead of
    // mutating it, so HelpReplyGenerationAuthority can later compare it by identity to tell
    // whether a retirement still owns the screen.
    internal var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationUiState()
    // Paste behaviour handed to HelpReplyTextSourcePolicy.apply whenever new source text arrives.
    // It starts as Replace and is flipped by the header accessory button, which then re-renders.
    internal var helpReplyPasteMode: HelpReplyPasteMode = HelpReplyPasteMode.Replace
    // Main epoch for help-reply work. advance() starts a new epoch on entry, exit, rotation and
    // each new generation. isCurrent(token) tells a late callback whether it still belongs, and
    // claim(token) hands out a terminal token, or null once the given token is stale.
    private val helpReplySequence: AtomicGenerationEpoch = AtomicGenerationEpoch()
    // Structured source items (text plus optional clipboard version each). It is kept in step with
    // helpReplyDraftSource through the setter below and through currentHelpReplyTextSourceState.
    private var helpReplyTextSourceState: HelpReplyTextSourceState = HelpReplyTextSourceState()
    // Epoch for toast dismissal. Each scheduled dismiss advances it, so a delayed dismiss from an
    // older toast sees a stale token and leaves a newer toast on screen.
    private val helpReplyToastSequence: AtomicGenerationEpoch = AtomicGenerationEpoch()
    // Identity marker stamped into every PreparedOnboardingHelpReplyEntry made here.
    // applyPreparedOnboardingHelpReplyEntry rejects entries whose owner is not this exact object.
    private val onboardingEntryPreparationOwner: Any = Any()
    // Set once the user deletes or clears host text, which hides the onboarding spotlight. It is
    // reset whenever the source is replaced or the overlay is entered, exited or rotated.
    private var helpReplyOnboardingSpotlightDismissed = false
    // True while the current text source is the app-stored onboarding source. While it holds, a
    // generation is forced to single mode and played from the local fixture, and completion is
    // written back to onboarding prefs.
    internal var helpReplySourceIsOnboarding = false
    // One-shot request, set by an applied onboarding entry. onEnter reads it to seed the source
    // from prefs and then resets it to false.
    internal var seedOnboardingHelpReplySource = false
    // Onboarding attempt this overlay is serving. The pasted and completed marks are written only
    // while it equals the attempt id stored in prefs.
    internal var onboardingHelpReplyAttemptId: String? = null

    // FIFO of wrapped adoption observations. Each entry, when run, calls the caller's action with
    // a done callback, and the queue moves on only after done.
    private val pendingHelpReplyAdoptionObservations = ArrayDeque<() -> Unit>()
    // True from the moment drainHelpReplyAdoptionObservations starts an entry until that entry's
    // done runs. While true, further drains return at once, so observations never overlap.
    internal var helpReplyAdoptionObservationInFlight = false
    // Promotion id already reported to the adoption reporter. It drops a second report of the same
    // promotion and is reset when a generation starts or final content is published.
    private var lastPublishedHelpReplyProductPromotionId: String? = null
    // Other classes can read this, but only this controller assigns it. The same holds for the
    // gesture owner below; the presentation is also assigned by the final-presentation delivery.
    var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
        private set
    // Presentation binding that is currently on screen for adoption. It is cleared when a new
    // lifecycle is created, when its own lifecycle closes, and when an applied candidate insert
    // settles on it.
    var activeHelpReplyAdoptionPresentation: HelpReplyAdoptionPresentationBinding? = null
        internal set
    // Identity token of the send-button press that holds the gesture. ACTION_DOWN sets it, and a
    // later callback whose owner is no longer this exact object stops.
    // retireHelpReplyInteractionAuthority clears it, so presses on old views lose authority.
    var activeHelpReplyGestureOwner: SplitSendGestureOwner? = null
        private set
    // Template chosen by the user or used by the last generation. startHelpReplyGeneration falls
    // back to the first stored template when this id is null or no longer stored.
    internal var selectedHelpReplyTemplateId: String? = null
    // Template snapshot taken at the last render.
    // publishStoredHelpReplyTemplatePresentationIfNeeded compares against it and re-renders only
    // when the stored templates changed.
    private var renderedHelpReplyTemplatePresentation: HelpReplyTemplatePresentationSnapshot? = null
    // Socket of the current generation. Accept checks compare a request's socket against it by
    // identity. It stays null for local and onboarding playback and until a started socket is
    // adopted, so those requests match with a null socket.
    internal var activeHelpReplySocket: WebSocket? = null
    // Streaming insertion state for a single-mode generation. It is null in multiple mode and
    // after any reset or withdrawal.
    internal var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    // True from the start of an onboarding or override-enabled generation until the override claim
    // resolves. While true, shouldSkipAdoptionForCurrentLocalResult reports true.
    private var localHelpReplyRequestPending: Boolean = false
    // Nesting count of open product effects. While it is above zero, queued adoption observations
    // wait, and the outermost exit drains them.
    private var helpReplyProductEffectDepth: Int = 0
    // Registry result of the last publishHelpReplyFinalProductContent call. It is cleared when a
    // generation starts.
    private var finalHelpReplyProductSnapshot: ProductContentSnapshot? = null
    // Product lifecycle that reached the final phase, either by promotion in
    // prepareHelpReplyProductFinal or by an appended-final commit.
    private var finalHelpReplyProductContent: ProductContentLifecycle? = null
    /** Host context of a template press that is still down; template refreshes wait until it ends. */
    private var activeHelpReplyTemplatePressContext: FeatureHostContext? = null
    // Host context of the last renderInto. showHelpReplyToast uses it when no context is given,
    // and renderMountedHelpReply re-renders with it. It is cleared when interaction authority is
    // retired.
    private var renderedHostContext: FeatureHostContext? = null
    // Records whether the clipboard listener above is currently registered.
    // Starts false, so queued clipboard updates do nothing until the listener is registered and
    // this is set.
    private var helpReplyClipboardListenerRegistered: Boolean = false
    // Clipboard version the user cleared from the source. Auto-import skips that exact version.
    // Any later clipboard change or successful paste sets it back to null.
    private var dismissedHelpReplyClipboardVersion: String? = null
    // Last reply inserted into the host, with its text replaced by what was actually inserted. A
    // split-send preview starts from it.
    private var lastInsertedHelpReplyCandidate: StripContent.HelpReply? = null
    // Exact inserted text of the last reply, after punctuation formatting.
    private var lastInsertedHelpReplyText: String? = null
    // Raw reply text the split plan splits, which may differ from the inserted text.
    private var lastHelpReplySplitSourceText: String? = null
    // Plain-string view of the source, used by code outside this class. A write from outside
    // rebuilds the structured state from the string.
    internal var helpReplyDraftSource: String? = null
        set(value) {
            field = value
            // The flag is raised only while setHelpReplyTextSourceState writes this field, so the
            // structured state it just set is not overwritten by a lossy rebuild.
            if (!isSynchronizingHelpReplyTextSource) {
                helpReplyTextSourceState = HelpReplyTextSourceState.fromLegacyText(value)
            }
        }
    // Set when a template refresh arrived while a template button was held down. The release
    // handler then posts the deferred publish.
    private var helpReplyTemplateRefreshRenderPending = false
    // Guard raised around the draft-source write in setHelpReplyTextSourceState. Outside that
    // window it is false.
    private var isSynchronizingHelpReplyTextSource = false
    // Epoch for template fetches. A fetch result is saved and published only while its token is
    // current, so entry, exit, rotation and unknown-template errors all drop fetches already in
    // flight.
    internal val helpReplyTemplateRefreshSequence = AtomicGenerationEpoch()
    // Promotion recorded by the last product final step. It is reset when a generation starts or
    // final content is published.
    private var lastHelpReplyProductPhasePromotion: ProductPhasePromotion? = null

    // Prefs-backed switch for internal preset replies. activation() decides whether a generation
    // is local, and claim(mode) hands out replies or a refusal.
    private val internalHelpReplyOverrideStore: InternalHelpReplyOverrideStore by lazy {
        InternalHelpReplyOverrideStore(AppPrefs.prefs(context))
    }

    // Reporter used instead of adoptionReporter for lifecycles that play override replies locally.
    // Such lifecycles are also marked notExpected, so most adoption steps skip it.
    private val localHelpReplyAdoptionDispatcher: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter> by lazy {
        LocalHelpReplyAdoptionDispatcherFactory()
    }

    // Persists the image selection. The gate below loads from it once and writes changes back
    // through it.
    private val helpReplyImageSelectionStore: HelpReplyImageSelectionStore by lazy {
        HelpReplyImageSelectionStore(context)
    }
    // The gate reads the store once, on its first access, and writes changes back through the same
    // store; each change re-renders the mounted help reply.
    private val helpReplyImageSourceGate: HelpReplyImageSourceGate by lazy {
        // The gate is built on first access, so the store is read only when the image controller
        // is first used.
        HelpReplyImageSourceGate(
            initialState = helpReplyImageSelectionStore.load(),
            store = helpReplyImageSelectionStore,
            onStateChanged = HelpReplyImageSourceGateHandler(this),
        )
    }
    // apiClient is passed on as a provider rather than resolved here, so the transport gets
    // whichever client exists at call time.
    private val helpReplyImageUploader: HelpReplyImageUploadCoordinator by lazy {
        // Uploads prepared images on the worker and delivers results on the main handler. A
        // refresher is passed for sessions that come back unauthorized.
        HelpReplyImageUploadCoordinator(
            worker = worker,
            mainHandler = mainHandler,
            transport = AgentKeyboardHelpReplyImageAssetTransport(apiClient),
            sessionProvider = resolveSessionForApi,
            sessionRefresher = refreshSessionAfterUnauthorized,
        )
    }
    // Entry point for image work: selection, import, reorder, remove, retry and clear. isActive
    // lets it check help-reply mode itself, and import results come back through the result
    // handler.
    internal val helpReplyImageSourceController: HelpReplyImageSourceController by lazy {
        HelpReplyImageSourceController(
            worker = worker,
            mainHandler = mainHandler,
            preparer = HelpReplyImageAssetPreparer(context),
            uploader = helpReplyImageUploader,
            gate = helpReplyImageSourceGate,
            isActive = isHelpReplyMode,
            onImportResult = HelpReplyImageSourceResultHandler(this),
        )
    }

    // Kept as one field so the same instance can be registered and later unregistered. The flag
    // tracks whether it is currently registered. Re-reads the clipboard on the main thread only
    // while the listener is registered and the editor sequence seen at the clipboard change is
    // still current.
    private val helpReplyClipboardListener =
        ClipboardManager.OnPrimaryClipChangedListener {
            // The epoch is read when the clip changes, so a change that lands before an entry,
            // exit or rotation is dropped when the posted block runs.
            val token = helpReplySequence.current()
            mainHandler.post {
                // The dismissal is cleared on every clipboard change, even when the update itself
                // is dropped, so new content can be imported again later.
                dismissedHelpReplyClipboardVersion = null
                if (helpReplyClipboardListenerRegistered && helpReplySequence.isCurrent(token)) {
                    autoUpdateHelpReplySourceFromClipboard()
                }
            }
        }
    // Each getter below calls its provider on every read, so values come from the host at use time
    // rather than being fixed at construction.
    private val uiColors: AkUi.Palette get() = AkUi.palette(context)
    private val overlayContainer: LinearLayout get() = overlayContainerProvider()
    private val imeUpgradeRequired: ForceUpdateSignal? get() = imeUpgradeRequiredProvider()
    private val currentEditorAction: Int get() = currentEditorActionProvider()
    private val currentReturnKeyTitle: String get() = currentReturnKeyTitleProvider()
    private val currentPrivateImeOptions: String get() = currentPrivateImeOptionsProvider()
    private val hostPackageName: String? get() = hostPackageNameProvider()
    private val clientBuildMetadata: ClientBuildMetadata get() = clientBuildMetadataProvider()
    private val helpReplyTemplateFetcherForTest: ((AuthSession) -> HelpReplyTemplateSnapshot)? get() = helpReplyTemplateFetcherForTestProvider()
    private val helpReplyWebSocketStarterForTest: ((AuthSession, HelpReplyStartFrame, HelpReplyStreamListener) -> WebSocket)? get() = helpReplyWebSocketStarterForTestProvider()
    private val helpReplyOutcomeReporterForTest: ((
        AuthSession,
        String,
        HelpReplyOutcomePayload,
    ) -> Unit)? get() = helpReplyOutcomeReporterForTestProvider()
    private val adoptionReporter: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter> get() = adoptionReporterProvider()
    // The host holds this value. The accessor only forwards reads and writes, and this class keeps
    // no copy.
    private var overlayMessage: String?
        get() = getOverlayMessage()
        set(value) {
            setOverlayMessageValue(value)
        }
    private var overlayCandidates: List<StripContent.Opening>
        get() = getOverlayCandidates()
        set(value) {
            setOverlayCandidatesValue(value)
        }
    // Host-held split-send preview. Gesture and choice code compare it by identity to tell whether
    // a preview they captured is still the one shown.
    internal var splitSendPreview: SplitSendPreviewState?
        get() = getSplitSendPreview()
        set(value) {
            setSplitSendPreviewValue(value)
        }
    // Host-held record of the send press that opened or may open a preview. Its owner field is
    // compared with the press's own owner token.
    internal var activeSplitSendGesture: ActiveSplitSendGesture?
        get() = getActiveSplitSendGesture()
        set(value) {
            setActiveSplitSendGestureValue(value)
        }
    private val helpReplyAdoptionLifecycleSequence = AtomicGenerationEpoch()

    // ARGB colour of the spotlight dim scrim.
    internal val spotlightDimColor: Int
        get() = HELP_REPLY_ONBOARDING_SPOTLIGHT_DIM_COLOR

    // Opens a product effect around action, so observations enqueued inside it wait. The finally
    // keeps the counter balanced if action throws, and the outermost exit drains the queue.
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

    // Queues an observation that must call its done callback once it finishes. Until done runs, no
    // later observation starts.
    internal fun enqueueHelpReplyAdoptionObservation(
        action: (() -> Unit) -> Unit,
    ) {
        // The wrapper builds a fresh done for each run. Its completed flag makes a second call to
        // done do nothing.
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
            // If action throws, done runs at once so the queue does not stall. Otherwise releasing
            // the slot is up to the action.
            if (runCatching { action(done) }.exceptionOrNull() != null) {
                done()
            }
        }
        // Draining right away starts this entry only if the queue was idle and no product effect
        // is open. Otherwise it waits its turn.
        drainHelpReplyAdoptionObservations()
    }

    // Starts at most one observation per call. The running one calls done, which clears the
    // in-flight flag and drains again, giving strict FIFO one-at-a-time order.
    internal fun drainHelpReplyAdoptionObservations() {
        // While a product effect is open, completions issued inside it run before any observation
        // queued during it.
        if (helpReplyProductEffectDepth > 0 || helpReplyAdoptionObservationInFlight) return
        val next = pendingHelpReplyAdoptionObservations.removeFirstOrNull() ?: return
        helpReplyAdoptionObservationInFlight = true
        next()
    }

    // Converts dp to pixels rounded to nearest. For example 5 dp at density 2.75 is 13.75, plus
    // 0.5 is 14.25, so 14 px.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    // Float variant of the same rounding, for fractional dp values.
    private fun dp(value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    // Keeps the RGB bits of color and replaces alpha, clamped to 0..255. For example, alpha 300 is
    // treated as 255.
    private fun colorWithAlpha(color: Int, alpha: Int): Int {
        return (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
    }

    // Drops authority tied to the rendered views: host context, gesture owner, template press and
    // pending template render. Callbacks from views built earlier then fail their identity checks.
    private fun retireHelpReplyInteractionAuthority() {
        renderedHostContext = null
        activeHelpReplyGestureOwner = null
        activeHelpReplyTemplatePressContext = null
        helpReplyTemplateRefreshRenderPending = false
        renderedHelpReplyTemplatePresentation = null
    }

    // Creates a lifecycle for one generation request and makes it the active one. Any presentation
    // from the previous lifecycle is unbound here; startHelpReplyGeneration has already closed
    // that lifecycle before this runs.
    private fun newHelpReplyAdoptionLifecycle(
        sequence: AtomicGenerationEpoch.Token,
        requestId: String,
        replyCountMode: String,
        generationCause: HelpReplyAdoptionGenerationCause,
        previousGeneration: HelpReplyAdoptionGenerationLease?,
        generationProof: HelpReplyAdoptionGenerationProof?,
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

    // A presentation is current only while it is the active one by identity and its lifecycle is
    // still current.
    internal fun isCurrentHelpReplyAdoptionPresentation(
        binding: HelpReplyAdoptionPresentationBinding,
    ): Boolean = activeHelpReplyAdoptionPresentation === binding &&
        isCurrentHelpReplyAdoptionLifecycle(binding.lifecycle)

    // A lifecycle counts only while it is the active one, not closed, and its sequence token is
    // still the epoch's current token.
    internal fun isCurrentHelpReplyAdoptionLifecycle(
        lifecycle: HelpReplyAdoptionLifecycle,
    ): Boolean = activeHelpReplyAdoptionLifecycle === lifecycle &&
        !lifecycle.closed &&
        helpReplySequence.isCurrent(lifecycle.sequence)

    // Marks the lifecycle ready exactly once; the ready and readyPreparing flags turn away
    // repeats. A notExpected lifecycle stops after setting ready. Otherwise a ready observation is
    // queued, fenced by the lifecycle's current token, with the record id as the report id.
    internal fun bindHelpReplyAdoptionGenerationReady(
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
        // Local results are not reported, so no observation or readyPreparing is set for them.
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

    // Detaches the active lifecycle and its presentation first, then closes it at most once.
    // closeGeneration goes to the reporter only when the lifecycle obtained a generation lease.
    private fun closeActiveHelpReplyAdoptionLifecycle(
        reason: HelpReplyAdoptionLifecycleReason,
    ) {
        val lifecycle = activeHelpReplyAdoptionLifecycle ?: return
        activeHelpReplyAdoptionLifecycle = null
        if (activeHelpReplyAdoptionPresentation?.lifecycle === lifecycle) {
            activeHelpReplyAdoptionPresentation = null
        }
        // A lifecycle already closed elsewhere is only detached here, so its reporter is not told
        // twice.
        if (lifecycle.closed) return
        lifecycle.closed = true
        lifecycle.generation?.let { generation ->
            lifecycle.reporter.closeGeneration(generation, reason)
        }
    }

    // Closes the lifecycle only if it is still the active one, so a late caller cannot close a
    // newer lifecycle.
    internal fun closeExactHelpReplyAdoptionLifecycle(
        lifecycle: HelpReplyAdoptionLifecycle,
        reason: HelpReplyAdoptionLifecycleReason,
    ) {
        if (activeHelpReplyAdoptionLifecycle === lifecycle) {
            closeActiveHelpReplyAdoptionLifecycle(reason)
        }
    }

    // Numbers a text revision and hands an Untracked wrapper to completion on every path.
    // nextRevision starts at 1 and rises on each call, even for stale lifecycles, so numbers stay
    // unique per lifecycle; addExact throws on overflow. For example, the first call yields
    // revision 1 and leaves nextRevision at 2.
    internal fun prepareHelpReplySingleRevision(
        lifecycle: HelpReplyAdoptionLifecycle,
        phase: HelpReplyAdoptionContentPhase,
        candidateId: String,
        candidateIndex: Int,
        text: String,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
        completion: (PreparedHelpReplyAdoptionInsert) -> Unit
    ) {
        // A stale, replaced or frozen lifecycle still gets a numbered revision, but no
        // observation, so the insert proceeds without tracking.
        if (
            activeHelpReplyAdoptionLifecycle !== lifecycle ||
            !helpReplySequence.isCurrent(lifecycle.sequence) ||
            lifecycle.frozen
        ) {
            val revision = HelpReplyAdoptionSingleRevision(
                phase,
                candidateId,
                candidateIndex,
                lifecycle.nextRevision,
                text,
                productContent,
                productLifecycleRevision
            )
            lifecycle.nextRevision = Math.addExact(lifecycle.nextRevision, 1L)
            completion(PreparedHelpReplyAdoptionInsert.Untracked(lifecycle, revision))
            return
        }
        val revision = HelpReplyAdoptionSingleRevision(
            phase,
            candidateId,
            candidateIndex,
            lifecycle.nextRevision,
            text,
            productContent,
            productLifecycleRevision
        )
        lifecycle.nextRevision = Math.addExact(lifecycle.nextRevision, 1L)
        val untracked = PreparedHelpReplyAdoptionInsert.Untracked(lifecycle, revision)
        // A notExpected lifecycle gets the revision but no observation, so its insert is not
        // reported.
        if (lifecycle.notExpected) {
            completion(untracked)
            return
        }
        // The fence pins the revision to the lifecycle and to the token it had when the revision
        // was prepared.
        val fence = HelpReplyRevisionFence(lifecycle, lifecycle.sequence, revision)
        // Observations queued while a product effect runs are drained once the outermost effect finishes.
        helpReplyProductEffectDepth++
        try {
            enqueueHelpReplyAdoptionObservation(
                SingleRevisionObservation(lifecycle, fence, revision, untracked, this)
            )
            // Completion runs while the depth is still raised, so the observation queued above
            // cannot start until the caller's insert step returns. The finally then drains and
            // starts it if the queue is idle.
            completion(untracked)
        } finally {
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    // Finishes a revision once both halves exist: prepared, filled in by the observation, and
    // resolution, from settleHelpReplySingleRevision. Whichever arrives second triggers it, and
    // settlementScheduled keeps it to one run.
    internal fun settlePendingHelpReplySingleRevision(observation: PreparedHelpReplyAdoptionInsert.Untracked) {
        val prepared = observation.prepared ?: return
        val resolution = observation.resolution ?: return
        if (observation.settlementScheduled) return
        observation.settlementScheduled = true
        // Only an applied Preview revision creates a presentation. Final and rejected revisions go
        // straight to the reporter settlement below.
        if (
            resolution == HelpReplyAdoptionInsertResolution.Applied &&
            observation.revision.phase == HelpReplyAdoptionContentPhase.Preview
        ) {
            val lifecycle = observation.lifecycle
            // Only the first applied preview creates the binding. Later previews reuse it, so one
            // preview presentation exists per lifecycle.
            if (lifecycle.previewPresentation == null) {
                val previewBinding = HelpReplyAdoptionPresentationBinding(
                    lifecycle,
                    prepared.presentation,
                    HelpReplyAdoptionContentPhase.Preview
                )
                lifecycle.previewPresentation = previewBinding
                // A frozen or replaced lifecycle keeps its binding but does not make it active, so
                // an impression cannot be recorded against content the user already acted on.
                if (activeHelpReplyAdoptionLifecycle === lifecycle && !lifecycle.frozen) {
                    activeHelpReplyAdoptionPresentation = previewBinding
                }
                observeHelpReplyAdoptionPresentationCommitted(previewBinding) {
                    activeHelpReplyAdoptionLifecycle === lifecycle &&
                        lifecycle.previewPresentation === previewBinding
                }
            }
        }
        // Settles the reporter's insert lease with the resolution for every revision that reached
        // this point.
        observation.lifecycle.reporter.settleSingleRevision(prepared.insert, resolution)
    }

    // Records the host's answer for a prepared revision and settles it if the observation already
    // finished.
    internal fun settleHelpReplySingleRevision(
        prepared: PreparedHelpReplyAdoptionInsert,
        resolution: HelpReplyAdoptionInsertResolution
    ) {
        // The cast holds because Untracked is the only subtype of PreparedHelpReplyAdoptionInsert.
        val untracked = prepared as PreparedHelpReplyAdoptionInsert.Untracked
        val lifecycle = untracked.lifecycle
        val revision = untracked.revision
        if (
            resolution == HelpReplyAdoptionInsertResolution.Applied &&
            revision.phase == HelpReplyAdoptionContentPhase.Preview
        ) {
            // lastAppliedPreview is stored before settlement, so a freeze triggered by a host
            // action can use it even when the observation has not finished yet.
            lifecycle.lastAppliedPreview = revision
        }
        // Only the first resolution sticks. A later answer for the same insert is ignored.
        if (untracked.resolution == null) {
            untracked.resolution = resolution
        }
        settlePendingHelpReplySingleRevision(untracked)
    }

    // Queues a commit observation for a binding that is neither committed nor terminal.
    // remainsCurrent is re-checked when the observation runs.
    internal fun observeHelpReplyAdoptionPresentationCommitted(
        binding: HelpReplyAdoptionPresentationBinding,
        remainsCurrent: () -> Boolean
    ) {
        if (binding.committed || binding.terminal) return
        val lifecycle = binding.lifecycle
        val fence = HelpReplyPresentationCommitFence(binding, lifecycle.sequence)
        enqueueHelpReplyAdoptionObservation(
            PresentationCommitObservation(lifecycle, fence, binding, this, remainsCurrent)
        )
    }

    // Starts tracking a final presentation for the candidates. Completion always receives
    // Untracked here; when the lifecycle is current, open, not local and not frozen, a prepare
    // observation is queued.
    internal fun prepareHelpReplyFinalPresentation(
        lifecycle: HelpReplyAdoptionLifecycle,
        candidates: List<HelpReplyAdoptionCandidate>,
        completion: (PreparedHelpReplyFinalPresentation) -> Unit
    ) {
        if (
            activeHelpReplyAdoptionLifecycle !== lifecycle ||
            !helpReplySequence.isCurrent(lifecycle.sequence) ||
            lifecycle.frozen
        ) {
            completion(PreparedHelpReplyFinalPresentation.Untracked)
            return
        }
        // Local results report no presentation.
        if (lifecycle.notExpected) {
            completion(PreparedHelpReplyFinalPresentation.Untracked)
            return
        }
        val fence = HelpReplyPresentationFence(lifecycle, lifecycle.sequence, candidates, false)
        // As with single revisions, completion runs before the queued observation can start.
        helpReplyProductEffectDepth++
        try {
            enqueueHelpReplyAdoptionObservation(
                PrepareFinalPresentationObservation(lifecycle, fence, candidates, this)
            )
            completion(PreparedHelpReplyFinalPresentation.Untracked)
        } finally {
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    // Handles a final that arrived after the user acted on a frozen preview. Completion gets false
    // when the lifecycle is not the active frozen, open one. It gets true without reporting when a
    // final presentation exists, the result is local, or no generation lease was ever issued.
    // Otherwise the reporter prepares a final with frozenAtPrepare true, and the delivery handler
    // calls completion.
    internal fun discardLateHelpReplyFinalAfterPreviewAction(
        lifecycle: HelpReplyAdoptionLifecycle,
        candidates: List<HelpReplyAdoptionCandidate>,
        completion: (Boolean) -> Unit
    ) {
        if (
            activeHelpReplyAdoptionLifecycle !== lifecycle ||
            lifecycle.closed ||
            !lifecycle.frozen
        ) {
            completion(false)
            return
        }
        if (lifecycle.finalPresentation != null || lifecycle.notExpected) {
            completion(true)
            return
        }
        val generation = lifecycle.generation ?: run {
            completion(true)
            return
        }
        // frozenAtPrepare true marks this presentation as prepared after the freeze.
        val fence = HelpReplyPresentationFence(lifecycle, lifecycle.sequence, candidates, true)
        lifecycle.reporter.prepare(
            fence,
            HelpReplyFinalPrepare(generation, candidates),
            HelpReplyFinalDeliveryHandler(lifecycle, fence, this, generation, completion)
        )
    }

    // Records an impression at most once, and only for a committed binding that is neither
    // terminal nor frozen.
    internal fun impressHelpReplyAdoptionPresentation(binding: HelpReplyAdoptionPresentationBinding) {
        if (binding.terminal || binding.lifecycle.frozen || !binding.committed || binding.impressed) return
        binding.impressed = true
        binding.lifecycle.reporter.presentationImpressed(binding.lease)
    }

    // Posts the impression to the next main-loop turn rather than recording it at once. The flag
    // keeps to one pending post per binding, and the posted check drops it if the lifecycle
    // changed, closed or the content is no longer shown.
    internal fun scheduleHelpReplyAdoptionImpression(
        binding: HelpReplyAdoptionPresentationBinding,
        remainsPresented: () -> Boolean
    ) {
        if (binding.impressionScheduled || binding.impressed || binding.terminal) return
        binding.impressionScheduled = true
        mainHandler.post {
            // The flag is cleared before the checks, so a binding that failed them can be
            // scheduled again later.
            binding.impressionScheduled = false
            if (
                activeHelpReplyAdoptionLifecycle !== binding.lifecycle ||
                binding.lifecycle.closed ||
                !remainsPresented()
            ) {
                return@post
            }
            impressHelpReplyAdoptionPresentation(binding)
        }
    }

    // Tracks a user's choice insert against the shown presentation. Only an impressed,
    // non-terminal binding with no insert already claimed gets an observation. Completion always
    // receives the same Untracked object, whose lease the observation fills in later.
    private fun prepareHelpReplyCandidateInsert(
        binding: HelpReplyAdoptionPresentationBinding?,
        candidate: HelpReplyAdoptionCandidate,
        insertedText: String,
        productContent: ProductContentSnapshot?,
        completion: (PreparedHelpReplyCandidateInsert) -> Unit
    ) {
        val prepared = PreparedHelpReplyCandidateInsert.Untracked(binding)
        if (binding == null) {
            completion(prepared)
            return
        }
        if (
            binding.terminal ||
            binding.candidateInsertClaimed ||
            !binding.impressed
        ) {
            completion(prepared)
            return
        }
        // Claiming before queueing stops a second choice tap from opening another tracked insert
        // on the same presentation.
        binding.candidateInsertClaimed = true
        val fence = HelpReplyCandidateInsertFence(binding, candidate, insertedText)
        val lease = binding.lease
        helpReplyProductEffectDepth++
        try {
            enqueueHelpReplyAdoptionObservation(
                CandidateInsertObservation(binding, fence, lease, candidate, insertedText, productContent, prepared, this)
            )
            completion(prepared)
        } finally {
            if (--helpReplyProductEffectDepth == 0) {
                drainHelpReplyAdoptionObservations()
            }
        }
    }

    // Settles a candidate insert once both the lease and the resolution exist, and only once. A
    // Rejected result releases the claim, so the user can try another choice. Applied and stale
    // results end the presentation.
    internal fun settlePendingHelpReplyCandidateInsert(observation: PreparedHelpReplyCandidateInsert.Untracked) {
        val lease = observation.lease ?: return
        val resolution = observation.resolution ?: return
        if (observation.settlementScheduled) return
        observation.settlementScheduled = true
        observation.binding?.lifecycle?.reporter?.settleCandidateInsert(lease, resolution)
        val presentation = observation.binding ?: return
        if (resolution == HelpReplyAdoptionInsertResolution.Rejected) {
            presentation.candidateInsertClaimed = false
            return
        }
        // After an applied or stale result the binding is terminal, so no further inserts,
        // impressions or commits are tracked on it.
        presentation.terminal = true
        if (
            resolution == HelpReplyAdoptionInsertResolution.Applied &&
            activeHelpReplyAdoptionPresentation === presentation
        ) {
            activeHelpReplyAdoptionPresentation = null
        }
    }

    // Records the first resolution for a candidate insert and settles it if its lease is already
    // there.
    internal fun settleHelpReplyCandidateInsert(
        prepared: PreparedHelpReplyCandidateInsert,
        resolution: HelpReplyAdoptionInsertResolution
    ) {
        // The cast holds because Untracked is the only subtype of
        // PreparedHelpReplyCandidateInsert.
        val untracked = prepared as PreparedHelpReplyCandidateInsert.Untracked
        if (untracked.resolution == null) {
            untracked.resolution = resolution
        }
        settlePendingHelpReplyCandidateInsert(untracked)
    }

    // Freezes the current preview before a host action. The product content lifecycle of the
    // stream is frozen even when no adoption lifecycle applies. Adoption is frozen only once, only
    // after a preview was applied, and only before a final presentation exists.
    private fun freezeActiveHelpReplyPreview(action: HelpReplyAdoptionPreviewAction) {
        helpReplyStreamingState?.productContentLifecycle?.freeze()
        val lifecycle = activeHelpReplyAdoptionLifecycle ?: return
        if (lifecycle.closed || lifecycle.finalPresentation != null) return
        val lastAppliedPreview = lifecycle.lastAppliedPreview ?: return
        if (lifecycle.frozen) return
        val generation = lifecycle.generation
        lifecycle.frozen = true
        // The freeze is reported only when a generation lease exists; otherwise the lifecycle is
        // just marked frozen.
        if (generation != null) {
            val fence = HelpReplyFreezeFence(lifecycle, lifecycle.sequence, lastAppliedPreview, action)
            enqueueHelpReplyAdoptionObservation(
                FreezeActiveHelpReplyPreviewObserver(lifecycle, fence, generation, lastAppliedPreview, action, this)
            )
        }
    }

    // Before a host edit, clear or send, ends a generation whose preview is in the editor but
    // whose final has not arrived. It freezes the preview, then claims a new epoch token so the
    // request's stream callbacks stop matching, withdraws and cancels the socket, and resets the
    // UI.
    private fun retireFrozenHelpReplyPreviewBeforeHostAction(action: HelpReplyAdoptionPreviewAction) {
        val lifecycle = activeHelpReplyAdoptionLifecycle ?: return
        if (lifecycle.finalPresentation != null || lifecycle.lastAppliedPreview == null) return
        freezeActiveHelpReplyPreview(action)
        // claim returns null when the lifecycle's token is already stale. In that case nothing of
        // this request is left to retire.
        val token = helpReplySequence.claim(lifecycle.sequence) ?: return
        // The lifecycle moves to the new token, so it stays current for a late final, which
        // discardLateHelpReplyFinalAfterPreviewAction can then report as frozen.
        lifecycle.sequence = token
        val withdrawnAuthority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        releaseWithdrawnHelpReplyGenerationAuthority(withdrawnAuthority)
    }

    // Called when the overlay opens. It starts a new epoch and withdraws any socket, registers the
    // clipboard listener, seeds the onboarding source if requested, resets reply state, and
    // imports the clipboard when no source exists. It then resumes uploads and refreshes
    // templates. The returned action cancels the withdrawn socket.
    internal fun onEnter(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        localHelpReplyRequestPending = false
        helpReplySequence.advance()
        val withdrawnAuthority = withdrawActiveHelpReplyGenerationAuthority()
        setHelpReplyClipboardListenerEnabled(true)
        val selection: HelpReplyImageSelectionState = helpReplyImageSourceController.selection()
        val seedOnboardingSource = seedOnboardingHelpReplySource
        // The onboarding source is seeded only when no images are selected and a seed was
        // requested; otherwise the text source starts empty.
        val source = if (selection.images.isEmpty() && seedOnboardingSource) {
            appOwnedHelpReplySource() ?: ""
        } else {
            ""
        }
        setHelpReplyTextSourceState(HelpReplyTextSourceState.fromLegacyText(source))
        // A requested seed whose stored source is missing or blank does not count as onboarding,
        // so the attempt id is dropped.
        val sourceIsOnboarding = seedOnboardingSource && !source.isBlank()
        helpReplySourceIsOnboarding = sourceIsOnboarding
        if (!sourceIsOnboarding) {
            onboardingHelpReplyAttemptId = null
        }
        if (sourceIsOnboarding) {
            markOnboardingHelpReplyPastedIfNeeded()
        }
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        helpReplyOnboardingSpotlightDismissed = false
        // The seed is one-shot and is consumed here whether or not it produced a source.
        seedOnboardingHelpReplySource = false
        if (selection.images.isEmpty() && currentHelpReplyTextSourceState().isEmpty) {
            // The clipboard import runs without rendering because the overlay has not rendered
            // yet.
            autoUpdateHelpReplySourceFromClipboard(false)
        }
        helpReplyImageSourceController.resumePendingUploads()
        refreshHelpReplyTemplatesOnEntry()
        // Cancelling the socket is left to the caller, so it can happen after the caller's own
        // state changes.
        return { releaseWithdrawnHelpReplyGenerationAuthority(withdrawnAuthority) }
    }

    // Called when the overlay closes. Template fetches and the generation are invalidated, images
    // and text are cleared, the clipboard listener is removed, and the adoption lifecycle closes
    // as Dismissed. The returned action cancels the withdrawn socket.
    internal fun onExit(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        helpReplyTemplateRefreshSequence.advance()
        helpReplySequence.advance()
        val withdrawnAuthority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyImageSourceController.clear()
        setHelpReplyTextSourceState(HelpReplyTextSourceState())
        helpReplySourceIsOnboarding = false
        localHelpReplyRequestPending = false
        onboardingHelpReplyAttemptId = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        helpReplyOnboardingSpotlightDismissed = false
        setHelpReplyClipboardListenerEnabled(false)
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.Dismissed)
        return { releaseWithdrawnHelpReplyGenerationAuthority(withdrawnAuthority) }
    }

    // Adoption is skipped while a local request is pending or the current result comes from a local attempt.
    internal fun shouldSkipAdoptionForCurrentLocalResult(): Boolean = localHelpReplyRequestPending ||
        activeHelpReplyAdoptionLifecycle?.notExpected == true ||
        lastInsertedHelpReplyCandidate?.attemptId?.let(LocalHelpReplyAttemptIdentity::isLocalAttemptId) == true ||
        getSplitSendPreview()?.attemptId?.let(LocalHelpReplyAttemptIdentity::isLocalAttemptId) == true

    // The returned action releases the withdrawn generation authority.
    internal fun onEditorSessionRotated(): () -> Unit {
        // A new editor session ends everything tied to the old one, including shown candidates,
        // messages and pending toast dismissals. The lifecycle closes as ContextLost rather than
        // Dismissed.
        retireHelpReplyInteractionAuthority()
        helpReplyTemplateRefreshSequence.advance()
        helpReplySequence.advance()
        val authority = withdrawActiveHelpReplyGenerationAuthority()
        setHelpReplyTextSourceState(HelpReplyTextSourceState())
        helpReplySourceIsOnboarding = false
        localHelpReplyRequestPending = false
        onboardingHelpReplyAttemptId = null
        seedOnboardingHelpReplySource = false
        overlayCandidates = emptyList()
        overlayMessage = null
        clearLastInsertedHelpReplySplitSendContext()
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        helpReplyOnboardingSpotlightDismissed = false
        setHelpReplyClipboardListenerEnabled(false)
        helpReplyToastSequence.advance()
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.ContextLost)
        return { releaseWithdrawnHelpReplyGenerationAuthority(authority) }
    }
    // Teardown. It invalidates generations, template fetches and toasts, clears images, UI state
    // and overlay content, removes the clipboard listener and closes the lifecycle as ContextLost.
    // The text source is left as it is. The returned action cancels the withdrawn socket.
    internal fun dispose(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        helpReplyTemplateRefreshSequence.advance()
        helpReplySequence.advance()
        val authority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyImageSourceController.clear()
        helpReplyUiState = HelpReplyGenerationUiState()
        overlayMessage = null
        overlayCandidates = emptyList()
        setHelpReplyClipboardListenerEnabled(false)
        helpReplyToastSequence.advance()
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.ContextLost)
        return { releaseWithdrawnHelpReplyGenerationAuthority(authority) }
    }
    // Stops the current generation when an IME upgrade becomes required. Only the main epoch
    // advances, so the source, clipboard listener and template fetches are kept.
    internal fun resetForImeUpgrade(): () -> Unit {
        retireHelpReplyInteractionAuthority()
        helpReplySequence.advance()
        val authority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyUiState = HelpReplyGenerationUiState()
        closeActiveHelpReplyAdoptionLifecycle(HelpReplyAdoptionLifecycleReason.ContextLost)
        return { releaseWithdrawnHelpReplyGenerationAuthority(authority) }
    }
    // After a split segment is rolled back, the remembered insert text is reset to the original,
    // so the next split preview starts from the whole reply again.
    internal fun onSplitSegmentRolledBack(originalText: String) {
        lastInsertedHelpReplyText = originalText
        lastInsertedHelpReplyCandidate = lastInsertedHelpReplyCandidate?.copy(originalText)
    }
    // Entry point for a generation. It validates session, source, template and reply-count mode on
    // the main thread, retires the previous request, then reads up to 2,000 characters before the
    // cursor from the host. The read result continues in continueHelpReplyGenerationAfterHostRead.
    // Each failure ends with a toast rather than an error state.
    private fun startHelpReplyGeneration(
        hostContext: FeatureHostContext,
        replyCountMode: String = "single",
        adoptionReplacementReason: HelpReplyAdoptionLifecycleReason =
            HelpReplyAdoptionLifecycleReason.Regenerated,
        adoptionGenerationCause: HelpReplyAdoptionGenerationCause =
            HelpReplyAdoptionGenerationCause.Initial,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        // While an upgrade is required the render shows the upgrade panel, so no generation
        // starts.
        if (imeUpgradeRequired != null) {
            renderHelpReplyIfCurrent(hostContext)
            return
        }
        if (sessionOrNull() == null) {
            finishHelpReplyGenerationWithToast(hostContext, "请先在 App 登录。", true)
            return
        }
        // Images take priority over text. assetIdsOrNull is null until the selection has asset ids
        // to send; in that case a failed upload gives a retry toast marked as an error and
        // otherwise a wait toast.
        val imageSelection = helpReplyImageSourceController.selection()
        val source = if (imageSelection.images.isNotEmpty()) {
            imageSelection.assetIdsOrNull?.let { HelpReplyGenerationSource("", it) } ?: run {
                val uploadFailed = imageSelection.images.any { it.upload is HelpReplyImageUploadState.Failed }
                finishHelpReplyGenerationWithToast(
                    hostContext,
                    if (uploadFailed) "图片上传失败，请重试" else "图片正在上传，请稍候",
                    uploadFailed,
                )
                return
            }
        } else {
            // Text is trimmed and capped at HELP_REPLY_PRESET_SOURCE_MAX_RUNES code points.
            val textSource = helpReplySourceText(HELP_REPLY_PRESET_SOURCE_MAX_RUNES)
            if (textSource.isBlank()) {
                finishHelpReplyGenerationWithToast(hostContext, "先粘贴TA的话或添加图片")
                return
            }
            HelpReplyGenerationSource(textSource, emptyList())
        }
        // The selected template is used when it is still stored, otherwise the first stored one.
        // For example, with "b" selected and stored ids [a, c], template a is used.
        val choices = storedTemplates()
        val choice = selectedHelpReplyTemplateId
            ?.let { selectedId -> choices.firstOrNull { it.id == selectedId } ?: choices.firstOrNull() }
            ?: choices.firstOrNull()
        if (choice == null) {
            finishHelpReplyGenerationWithToast(
                hostContext,
                storedTemplateEmptyPresentation().generationMessage,
                true,
            )
            return
        }
        val isOnboardingAutoSummon = helpReplySourceIsOnboarding
        // Onboarding trials and image sources always run in single mode, whatever the caller asked
        // for.
        val effectiveReplyCountMode = if (isOnboardingAutoSummon || source.kind == HelpReplySourceKind.Images) {
            "single"
        } else {
            replyCountMode
        }
        if (effectiveReplyCountMode == "multiple" && !choice.supportsMultipleReplyChoice()) {
            finishHelpReplyGenerationWithToast(hostContext, "这个模板还没配置多条回复", true)
            return
        }
        // Any mode other than "multiple" is sent as "single".
        val normalizedReplyCountMode = if (effectiveReplyCountMode == "multiple") "multiple" else "single"
        // Marks the request local before the override claim is made, so adoption is skipped for
        // any result that arrives in the meantime.
        localHelpReplyRequestPending =
            isOnboardingAutoSummon ||
                internalHelpReplyOverrideStore.activation() != InternalHelpReplyOverrideActivation.Disabled
        // The previous generation lease is read before the lifecycle is closed below, and only a
        // Regenerate keeps it as the predecessor.
        val existingAdoptionGeneration =
            if (adoptionGenerationCause == HelpReplyAdoptionGenerationCause.Regenerate) {
                activeHelpReplyAdoptionLifecycle?.generation
            } else {
                null
            }
        // Order matters: the old lifecycle closes, a new epoch starts so the old request's
        // callbacks go stale, the old socket is withdrawn and the UI is reset and rendered, and
        // only then is the withdrawn socket cancelled.
        closeActiveHelpReplyAdoptionLifecycle(adoptionReplacementReason)
        val requestSeq = helpReplySequence.advance()
        val discardedSocketAuthority = withdrawActiveHelpReplyGenerationAuthority()
        helpReplyUiState = HelpReplyGenerationUiState()
        overlayMessage = null
        overlayCandidates = emptyList()
        clearLastInsertedHelpReplySplitSendContext()
        discardHelpReplySplitSendPreview()
        renderHelpReplyIfCurrent(hostContext)
        releaseWithdrawnHelpReplyGenerationAuthority(discardedSocketAuthority)
        // submit returns whether the host accepted the read. If it did not and the request is
        // still current, the same unsupported-input toast is shown as when the read yields no
        // surrounding text.
        if (
            acceptsHelpReplyRequest(requestSeq, hostContext) &&
            !featureHost.submit(
                hostContext,
                HostAction.ReadSurroundingText(2_000, 0),
            ) { result ->
                if (acceptsHelpReplyRequest(requestSeq, hostContext)) {
                    // Only an applied read with a SurroundingText payload continues. Any other
                    // terminal result ends with a toast.
                    val context = (result as? CommandResult.Applied)
                        ?.payload
                        as? CommandPayload.SurroundingText
                    if (context == null) {
                        finishHelpReplyGenerationWithToast(hostContext, "当前输入框不支持帮回", true)
                    } else {
                        continueHelpReplyGenerationAfterHostRead(
                            requestSeq,
                            hostContext,
                            context.beforeCursor,
                            normalizedReplyCountMode,
                            choice,
                            source,
                            isOnboardingAutoSummon,
                            adoptionGenerationCause,
                            existingAdoptionGeneration,
                        )
                    }
                }
            } &&
            acceptsHelpReplyRequest(requestSeq, hostContext)
        ) {
            finishHelpReplyGenerationWithToast(hostContext, "当前输入框不支持帮回", true)
        }
    }

    // Second half of a generation, after the host read. It claims an internal preset if one is
    // enabled, resets reply and product state, creates the adoption lifecycle and listener, and
    // then plays the onboarding fixture, plays local preset frames, or opens the server socket on
    // the worker.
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
        // Captured before the current check, so a stale request can retire exactly the authority
        // it had. The socket here is the one left after startHelpReplyGeneration withdrew the old
        // one.
        val startProductPromise =
            captureHelpReplyGenerationAuthority(requestSequence, hostContext, activeHelpReplySocket)
        if (!acceptsHelpReplyRequest(requestSequence, hostContext)) {
            retireExactStaleHelpReplyGeneration(startProductPromise)
            return
        }
        // The request id is also the idempotency key in the start frame, and the onboarding
        // fixture derives its own request id from it.
        val requestId = "android-help-${UUID.randomUUID()}"
        val sourceProof = helpReplyAdoptionGenerationProof(source, requestHostText, requestId)
        val selectedInternal: InternalHelpReplyOverrideClaimResult.Claimed? =
            if (!isOnboardingTrial) {
                // Any mode other than "single" was normalized to "multiple" earlier, so the else
                // branch means multiple.
                val claimMode =
                    if (normalizedReplyCountMode == "single") {
                        InternalHelpReplyOverrideMode.Single
                    } else {
                        InternalHelpReplyOverrideMode.Multiple
                    }
                when (val claimResult = internalHelpReplyOverrideStore.claim(claimMode)) {
                    InternalHelpReplyOverrideClaimResult.Disabled -> {
                        // With overrides disabled the request goes to the server, so the
                        // local-pending flag is dropped at once.
                        localHelpReplyRequestPending = false
                        null
                    }
                    is InternalHelpReplyOverrideClaimResult.Claimed -> claimResult
                    InternalHelpReplyOverrideClaimResult.Exhausted -> {
                        // Each refusal retires this request's authority and shows its toast inside
                        // the retirement, so the toast appears only if this request still owned
                        // the screen.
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
        if (selectedInternal != null) {
            // A local preset result must not inherit attribution from earlier server results.
            adoptionActionObserver.retireAttributionForLocalResult()
        }
        // Product generation id shared by the streaming state and every product preview and final
        // of this request.
        val productGenerationId = "android-help-product-${UUID.randomUUID()}"
        selectedHelpReplyTemplateId = template.id
        helpReplyUiState = HelpReplyGenerationPlan.started()
        // Only single mode streams text into the editor; multiple mode collects candidates for a
        // choice preview instead.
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
        // Product bookkeeping from the previous generation is cleared so it cannot be promoted or
        // published against this one.
        finalHelpReplyProductSnapshot = null
        finalHelpReplyProductContent = null
        lastHelpReplyProductPhasePromotion = null
        lastPublishedHelpReplyProductPromotionId = null
        discardHelpReplySplitSendPreview()
        clearLastInsertedHelpReplySplitSendContext()
        overlayMessage = null
        overlayCandidates = emptyList()
        renderHelpReplyIfCurrent(hostContext)

        // Ref cells shared with the listener and requestAuthority. The listener refreshes them on
        // each accepted frame.
        val requestUiState = Ref.ObjectRef<HelpReplyGenerationUiState>().apply { element = helpReplyUiState }
        // Starts from the same state objects assigned just above. The listener replaces them as
        // frames are accepted.
        val requestStreamingState = Ref.ObjectRef<HelpReplyStreamingInsertionState?>().apply { element = helpReplyStreamingState }
        val socketRef = Ref.ObjectRef<WebSocket?>()
        // The lifecycle takes the request's epoch token, so it turns stale together with the
        // request.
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
            // Local preset results are marked notExpected, and adoption reporting for them is
            // skipped throughout. Local-pending ends here because the lifecycle now carries that
            // fact.
            productLifecycle.notExpected = true
            localHelpReplyRequestPending = false
        }

        // Authority for this request as seen through its current socket and captured states.
        fun requestAuthority(): HelpReplyGenerationAuthority =
            captureHelpReplyGenerationAuthority(
                requestSequence, hostContext, socketRef.element, requestUiState.element, requestStreamingState.element,
            )

        // One listener instance goes to the fixture player, local playback or the socket; it
        // holds a ref to itself so buffered frames can be re-dispatched through it.
        val listenerRef = Ref.ObjectRef<HelpReplyStreamListener?>()
        // One listener serves the fixture player, local playback and the socket. Its Ref cells
        // carry per-request stream state between frames.
        val activeListener: HelpReplyStreamListener =
            HelpReplyContinuationListener(
                controller = this,
                normalizedReplyCountMode = normalizedReplyCountMode,
                streamingChunkInFlight = Ref.BooleanRef(),
                deferredTerminalFrame = Ref.ObjectRef(),
                pendingStreamingDelta = Ref.ObjectRef(),
                requestSequence = requestSequence,
                hostContext = hostContext,
                requestSocket = socketRef,
                requestAdoptionLifecycle = productLifecycle,
                activeHelpReplyAttemptId = Ref.ObjectRef(),
                requestUiState = requestUiState,
                requestStreamingState = requestStreamingState,
                listener = listenerRef,
            )
        // Set after construction so the listener can reach itself through the ref.
        listenerRef.element = activeListener
        // The start frame is also what the fixture and local players read the template id and
        // idempotency key from.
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
        // Onboarding trials never contact the server; the fixture frames go through the same
        // listener.
        if (isOnboardingTrial) {
            playOnboardingFixtureHelpReply(requestStartFrame, activeListener)
            return
        }

        if (selectedInternal != null) {
            val frames =
                InternalHelpReplyLocalResult.frames(
                    template.id,
                    normalizedReplyCountMode,
                    selectedInternal.revisionID,
                    selectedInternal.startIndex,
                    selectedInternal.replies,
                )
            // Local preset frames replay on the main handler with typewriter timing and never open
            // a socket.
            playLocalHelpReplyFrames(frames, activeListener)
            return
        }

        // Session resolution may block, so it runs on the worker. A request that went stale
        // meanwhile stops before posting back.
        worker.execute {
            if (!helpReplySequence.isCurrent(requestSequence)) return@execute
            val session = resolveSessionForApi()
            mainHandler.post {
                // Re-checked on the main thread because the user may have moved on while the
                // session was resolved.
                if (!acceptsHelpReplyActiveRequest(requestSequence, hostContext, socketRef.element)) {
                    retireExactStaleHelpReplyGeneration(requestAuthority())
                    return@post
                }
                // With no session the request takes the terminal and ends with a login toast. If
                // it cannot take the terminal it only retires whatever authority it still holds.
                if (session == null) {
                    val terminalClaim =
                        claimHelpReplyTerminal(
                            requestSequence,
                            hostContext,
                            socketRef.element,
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
                        // When the claimed terminal can no longer retire, the stale path runs with
                        // the terminal token, which still matches if nothing newer started.
                        retireExactStaleHelpReplyGeneration(
                            terminalClaim.authority,
                            terminalClaim.terminalSequence,
                        )
                    }
                    return@post
                }
                // Opening the socket may throw, for example a MalformedURLException from the base
                // URL. The failure is caught and turned into a toast.
                val socketAttempt =
                    runCatching {
                        startHelpReplyWebSocket(
                            session,
                            requestStartFrame,
                            activeListener,
                            guardedHelpReplyUpgradeCallback(
                                requestSequence,
                                hostContext,
                                { socketRef.element },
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
                            socketRef.element,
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
                // The socket becomes this request's authority only if the request is still active
                // with no socket adopted. Otherwise the request retires and the new socket is
                // cancelled at once.
                val requestSocket = socketAttempt.getOrNull()
                if (acceptsHelpReplyActiveRequest(requestSequence, hostContext, socketRef.element)) {
                    socketRef.element = requestSocket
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
            // Fingerprint of the source in the form "kind:count:hash". For example, a 5-character
            // text gives "text:5:" followed by the SHA-256 of the text.
            val sourceFingerprint =
                when (source.kind) {
                    HelpReplySourceKind.Text ->
                        "text:${source.sourceText.length}:${sha256(source.sourceText)}"

                    HelpReplySourceKind.Images -> {
                        // A NUL separator keeps the id lists ["ab","c"] and ["a","bc"] from
                        // hashing to the same value.
                        val joinedAssetIds = source.assetIds.joinToString("\u0000")
                        "images:${source.assetIds.size}:${sha256(joinedAssetIds)}"
                    }
                }
            // The host fence pairs the request id with a hash of the text before the cursor, so it
            // ties the proof to this request and this editor content.
            HelpReplyAdoptionGenerationProof(
                HelpReplyAdoptionSourceFingerprint(sourceFingerprint),
                HelpReplyAdoptionHostFenceToken("$requestId:${sha256(hostText)}"),
            )
        }.getOrNull()

    // Builds the onboarding reply as server frames: one Ready, one Delta per typewriter chunk of
    // the fixture reply, then a Final holding the whole text. It plays them through the normal
    // listener, so onboarding exercises the same insertion path.
    private fun playOnboardingFixtureHelpReply(startFrame: HelpReplyStartFrame, listener: HelpReplyStreamListener) {
        val requestId = "onboarding-fixture-${startFrame.idempotencyKey}"
        val candidateId = "onboarding-fixture-candidate"
        val finalText = OnboardingFixtureHelpReply.reply(startFrame.templateId)
        val frames = buildList {
            add(HelpReplyServerFrame.Ready(requestId, startFrame.templateId, 1, null, "onboarding_fixture"))
            OnboardingFixtureHelpReply.typewriterChunks(finalText).forEach { chunk ->
                add(HelpReplyServerFrame.Delta(listOf(HelpReplyDelta(candidateId, chunk))))
            }
            add(HelpReplyServerFrame.Final(requestId, listOf(HelpReplyCandidate(candidateId, finalText)), candidateId))
        }
        playLocalHelpReplyFrames(frames, listener)
    }

    // Schedules each frame at the reveal offset of the graphemes emitted so far. For example,
    // deltas of 3 and 2 graphemes post at offsets for 3 and 5. Ready posts at the offset for 0,
    // and Final, adding 0 units, shares the last delta's offset but was posted after it.
    private fun playLocalHelpReplyFrames(frames: List<HelpReplyServerFrame>, listener: HelpReplyStreamListener) {
        var emittedUnits = 0
        frames.forEach { frame ->
            val units = if (frame is HelpReplyServerFrame.Delta) {
                frame.deltas.sumOf { delta -> PresetReplyTypewriterPlan.graphemeCount(delta.contentDelta) }
            } else {
                0
            }
            emittedUnits += units
            mainHandler.postDelayed(
                { listener.onFrame(frame) },
                PresetReplyTypewriterPlan.revealOffsetMillis(emittedUnits)
            )
        }
    }
    // Fresh final content for a choice insert: new content and revision ids, phase Final and
    // lifecycle revision 1.
    private fun newHelpReplyFinalProductContent(): ProductContentSnapshot =
        ProductContentSnapshot(
            content = ProductContentReference(
                contentId = "android-help-content-${java.util.UUID.randomUUID()}",
                revisionId = "android-help-final-${java.util.UUID.randomUUID()}",
                phase = ProductContentPhase.Final
            ),
            lifecycleRevision = 1L
        )

    // Publishes choice content to the registry and keeps its returned snapshot. Staged stream
    // content and recorded promotions are cleared, so a later promotion from the stream is not
    // reported against this content.
    internal fun publishHelpReplyFinalProductContent(snapshot: ProductContentSnapshot) {
        finalHelpReplyProductContent = null
        finalHelpReplyProductSnapshot = productContentRegistry.publish(snapshot.content, snapshot.lifecycleRevision, snapshot.promotionId)
        lastHelpReplyProductPhasePromotion = null
        lastPublishedHelpReplyProductPromotionId = null
    }

    // Version key for the stream formatter. For example, a null punctuation mode gives
    // "help-reply-stream-v1:default".
    private fun helpReplyProductFormatterVersion(punctuationMode: String?): String =
        "help-reply-stream-v1:${punctuationMode ?: "default"}"

    // Stages the product record for a streamed preview; it returns null when the state has no
    // product generation id. The first preview creates a new preview lifecycle holding the applied
    // text, so requiresCommit is false. Later previews reuse the lifecycle with a new revision id,
    // lifecycle revision plus one and requiresCommit true. For example, revision 3 becomes 4.
    internal fun prepareHelpReplyProductPreview(
        previousState: HelpReplyStreamingInsertionState,
        nextState: HelpReplyStreamingInsertionState,
        candidateId: String
    ): PreparedHelpReplyProductPreview? {
        val generationId = previousState.productGenerationId ?: return null
        val revisionId = "android-help-preview-${java.util.UUID.randomUUID()}"
        val existing = previousState.productContentLifecycle
        val stagedLifecycle = existing ?: ProductContentLifecycle.preview(
            content = ProductContentReference(
                contentId = "android-help-content-${java.util.UUID.randomUUID()}",
                revisionId = revisionId,
                phase = ProductContentPhase.Preview
            ),
            generationId = generationId,
            candidateId = candidateId,
            formatterVersion = helpReplyProductFormatterVersion(previousState.punctuationMode),
            hostFenceToken = generationId,
            appliedText = nextState.committedText
        )
        return PreparedHelpReplyProductPreview(
            lifecycle = stagedLifecycle,
            content = existing?.let { ProductContentReference(it.content.contentId, revisionId, ProductContentPhase.Preview) } ?: stagedLifecycle.content,
            lifecycleRevision = existing?.let { Math.addExact(it.productLifecycleRevision, 1L) } ?: stagedLifecycle.productLifecycleRevision,
            candidateId = candidateId,
            generationId = generationId,
            appliedText = nextState.committedText,
            requiresCommit = existing != null,
            predecessorContentRevisionId = existing?.content?.revisionId,
            predecessorSourceUtf16Length = existing?.let { previousState.committedText.length }
        )
    }

    // Applies a staged preview. A null stage returns null without publishing. A reused lifecycle
    // is advanced to the new revision first, and the lifecycle is then published and returned.
    internal fun commitHelpReplyProductPreview(prepared: PreparedHelpReplyProductPreview?): ProductContentLifecycle? {
        requireNotNull(prepared) { return null }
        if (prepared.requiresCommit) {
            prepared.lifecycle.advancePreview(
                candidateId = prepared.candidateId,
                hostFenceToken = prepared.generationId,
                previewRevisionId = prepared.content.revisionId,
                appliedText = prepared.appliedText
            )
        }
        productContentRegistry.publish(prepared.lifecycle)
        return prepared.lifecycle
    }

    // Stages the final product record for a streamed reply. A reconciliation mismatch returns
    // null, so no product final is recorded. A promotion is published at once. Without one, the
    // final uses a new revision id at the lifecycle revision plus one.
    private fun prepareHelpReplyProductFinal(
        streamingState: HelpReplyStreamingInsertionState,
        candidateId: String,
        finalPlan: HelpReplyStreamingFinalPlan
    ): PreparedHelpReplyProductFinal? {
        val generationId = streamingState.productGenerationId ?: return null
        val existingLifecycle = streamingState.productContentLifecycle
        // When no preview was streamed, a preview lifecycle is built from the committed text so a
        // final can still be reconciled against it.
        val stagedLifecycle = existingLifecycle ?: ProductContentLifecycle.preview(
            content = ProductContentReference(
                "android-help-content-${java.util.UUID.randomUUID()}",
                "android-help-preview-${java.util.UUID.randomUUID()}"
            ),
            generationId = generationId,
            candidateId = candidateId,
            formatterVersion = helpReplyProductFormatterVersion(streamingState.punctuationMode),
            hostFenceToken = generationId,
            appliedText = streamingState.committedText
        )
        val finalRevisionId = "android-help-final-${java.util.UUID.randomUUID()}"
        val previousRevisionId = existingLifecycle?.content?.revisionId
        // Predecessor length in UTF-16 units of the committed text; null when no preview lifecycle
        // existed.
        val previousVisibleUnits = existingLifecycle?.let { streamingState.committedText.length }
        val result = stagedLifecycle.reconcileFinal(
            generationId = generationId,
            candidateId = candidateId,
            formatterVersion = helpReplyProductFormatterVersion(streamingState.punctuationMode),
            hostFenceToken = generationId,
            finalRevisionId = finalRevisionId,
            finalText = finalPlan.reconciledFinalText
        )
        if (result.reconciliation is FinalReconciliation.Mismatch) {
            return null
        }
        result.promotion?.let {
            finalHelpReplyProductContent = stagedLifecycle
            lastHelpReplyProductPhasePromotion = it
            productContentRegistry.publish(stagedLifecycle, it.promotionId)
        }
        val finalContent = result.promotion?.let { stagedLifecycle.content }
            ?: ProductContentReference(stagedLifecycle.content.contentId, finalRevisionId, ProductContentPhase.Final)
        val finalLifecycleRevision = result.promotion?.productLifecycleRevision
            ?: Math.addExact(stagedLifecycle.productLifecycleRevision, 1L)
        return PreparedHelpReplyProductFinal(
            lifecycle = stagedLifecycle,
            result = result,
            finalContent = finalContent,
            finalLifecycleRevision = finalLifecycleRevision,
            predecessorContentRevisionId = previousRevisionId,
            predecessorSourceUtf16Length = previousVisibleUnits,
            sourceUtf16Length = finalPlan.reconciledFinalText.length
        )
    }

    // Called after the host accepted the final chunk. Only an AppendSuffix reconciliation needs
    // this step: the appended final is committed, recorded, published and its promotion reported.
    private fun commitHelpReplyProductFinalAfterIssued(
        prepared: PreparedHelpReplyProductFinal?,
        adoptionLifecycle: HelpReplyAdoptionLifecycle?
    ) {
        requireNotNull(prepared) { return }
        if (prepared.result.reconciliation !is FinalReconciliation.AppendSuffix) return
        val committed = prepared.lifecycle.commitAppendedFinal(prepared.result)
        finalHelpReplyProductContent = prepared.lifecycle
        lastHelpReplyProductPhasePromotion = committed.promotion
        productContentRegistry.publish(prepared.lifecycle, committed.promotion.promotionId)
        publishHelpReplyProductPhasePromotion(committed.promotion, adoptionLifecycle)
    }

    // Reports a product phase promotion to the adoption reporter once per promotion id. Local
    // lifecycles are skipped. Without a lifecycle the shared reporter is used, and a failure to
    // obtain it skips the report.
    private fun publishHelpReplyProductPhasePromotion(
        promotion: ProductPhasePromotion,
        lifecycle: HelpReplyAdoptionLifecycle?
    ) {
        if (lifecycle != null && lifecycle.notExpected) return
        if (lastPublishedHelpReplyProductPromotionId == promotion.promotionId) return
        lastPublishedHelpReplyProductPromotionId = promotion.promotionId
        // Attribution from before the promotion is invalidated even when no reporter can be found
        // below.
        adoptionActionObserver.invalidateForProductPhasePromotion()
        val reporter = lifecycle?.reporter
            ?: runCatching { adoptionReporter }.getOrNull() ?: return
        // Reporter failures are swallowed and done still runs, so a failing report does not stall
        // the queue.
        enqueueHelpReplyAdoptionObservation { observationDone ->
            runCatching {
                reporter.settle { observePhasePromotion(promotion) }
            }
            observationDone()
        }
    }
    // Ends a single-mode stream with the server's final candidate. Empty, mismatched or blank
    // results are discarded with a reason, and a stale terminal is retired. Otherwise the
    // remaining suffix is committed to the host, with or without an adoption revision. completion
    // runs exactly once on every path, through done.
    internal fun commitHelpReplyFinal(
        candidate: StripContent.HelpReply?,
        claim: HelpReplyTerminalClaim,
        adoptionPresentation: PreparedHelpReplyFinalPresentation?,
        completion: () -> Unit = {}
    ) {
        // Guards completion, since several paths below and in the companion may reach done.
        var completed = false
        fun done() {
            if (completed) return
            completed = true
            completion()
        }

        val tracked = adoptionPresentation as? PreparedHelpReplyFinalPresentation.Tracked
        val adoptionBinding = tracked?.binding

        // Ends the tracked presentation and its lifecycle with the reason, resets reply state,
        // renders, and shows an error toast when a message is given.
        fun discard(reason: HelpReplyAdoptionLifecycleReason, message: String? = null) {
            adoptionBinding?.let {
                it.lifecycle.reporter.discardPresentation(it.lease, reason)
                it.terminal = true
                closeExactHelpReplyAdoptionLifecycle(it.lifecycle, reason)
            }
            helpReplyUiState = HelpReplyGenerationUiState()
            helpReplyStreamingState = null
            renderHelpReplyIfCurrent(claim.authority.hostContext)
            message?.let { showHelpReplyToast(it, true) }
            done()
        }

        // A missing candidate clears shown content and ends as EmptyResult with a toast.
        if (candidate == null) {
            overlayMessage = null
            overlayCandidates = emptyList()
            discard(HelpReplyAdoptionLifecycleReason.EmptyResult, "没有生成可插入内容")
            return
        }
        // Streaming state is null in multiple mode or after a reset, and then the final is
        // discarded as Failed without a toast.
        val streamingState = helpReplyStreamingState ?: run {
            discard(HelpReplyAdoptionLifecycleReason.Failed)
            return
        }
        // A terminal that no longer owns the request retires quietly without touching the UI.
        if (!acceptsHelpReplyTerminalCompletion(claim)) {
            retireExactStaleHelpReplyGeneration(claim.authority, claim.terminalSequence)
            done()
            return
        }
        // A candidate without an id takes the streamed candidate's id, or an empty id.
        val candidateId = candidate.candidateId ?: streamingState.candidateId.orEmpty()
        // The plan compares the streamed text with the final text and yields the suffix still to
        // insert plus the whole committed text.
        val insertionPlan = HelpReplyStreamingInsertionPlan.complete(streamingState, candidateId, candidate.text)
        if (insertionPlan.status != HelpReplyStreamingFinalStatus.Accepted) {
            discard(
                if (insertionPlan.status == HelpReplyStreamingFinalStatus.CandidateMismatch) {
                    HelpReplyAdoptionLifecycleReason.CandidateMismatch
                } else {
                    HelpReplyAdoptionLifecycleReason.Failed
                }
            )
            return
        }
        // A final that reconciles to blank text is discarded with the empty-result toast, like a
        // missing candidate.
        if (insertionPlan.committedText.isBlank()) {
            discard(HelpReplyAdoptionLifecycleReason.EmptyResult, "没有生成可插入内容")
            return
        }
        val preparedProductFinal = prepareHelpReplyProductFinal(streamingState, candidateId, insertionPlan)
        // The tracked presentation's lifecycle wins; otherwise the active lifecycle, which may be
        // null.
        val adoptionLifecycle = adoptionBinding?.lifecycle ?: activeHelpReplyAdoptionLifecycle

        // The final chunk is committed through the companion steps below; finished keeps done()
        // to a single run across them.
        val finished = Ref.BooleanRef()

        // With nothing left to insert, or no lifecycle to track against, the chunk step runs
        // without an adoption revision.
        if (insertionPlan.textToInsert.isEmpty() || adoptionLifecycle == null) {
            commitHelpReplyFinalSubmitFinalChunk(
                insertionPlan, this, claim, streamingState, preparedProductFinal, adoptionBinding, candidate, finished, ::done, null,
            )
            return
        }
        // Registers a single Final revision with the product reference prepared above, then
        // submits the chunk with the resulting insert.
        prepareHelpReplySingleRevision(
            lifecycle = adoptionLifecycle,
            phase = HelpReplyAdoptionContentPhase.Final,
            candidateId = candidateId,
            candidateIndex = candidate.candidateIndex ?: 0,
            text = insertionPlan.committedText,
            productContent = preparedProductFinal?.finalContent,
            productLifecycleRevision = preparedProductFinal?.finalLifecycleRevision,
            completion = HelpReplyFinalChunkRelay(
                insertionPlan, this, claim, streamingState, preparedProductFinal, adoptionBinding, candidate, finished, ::done,
            )
        )
    }

    // How a withdrawn socket is ended: CANCEL drops it, GRACEFUL_CLOSE sends close code 1000 and
    // cancels if the close is refused, and NONE leaves it open.
    internal enum class HelpReplySocketRetirement {
        CANCEL, GRACEFUL_CLOSE, NONE
    }

    // A request is live while its token is current, the overlay is in help-reply mode and the host
    // context is still current.
    private fun acceptsHelpReplyRequest(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
    ): Boolean =
        helpReplySequence.isCurrent(requestSequence) &&
            isHelpReplyMode() &&
            featureHost.isCurrent(hostContext)

    // Adds that a generation is running and that the request's socket is the active one, by
    // identity.
    internal fun acceptsHelpReplyActiveRequest(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
    ): Boolean =
        acceptsHelpReplyRequest(requestSequence, hostContext) &&
            helpReplyUiState.isGenerating &&
            activeHelpReplySocket === requestSocket

    // Streaming completion uses the same test as an active request.
    internal fun acceptsHelpReplyStreamingCompletion(
        expectedGeneration: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
    ): Boolean =
        acceptsHelpReplyActiveRequest(expectedGeneration, hostContext, requestSocket)

    // Unlike the active check, this ignores isGenerating, so a claimed terminal stays valid after
    // its own publish step has reset the UI state.
    private fun acceptsHelpReplyTerminalCompletion(
        expectedGeneration: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
    ): Boolean =
        helpReplySequence.isCurrent(expectedGeneration) &&
            isHelpReplyMode() &&
            featureHost.isCurrent(hostContext) &&
            activeHelpReplySocket === requestSocket

    // Checks a claim against its terminal token and the socket captured when it was made.
    internal fun acceptsHelpReplyTerminalCompletion(claim: HelpReplyTerminalClaim): Boolean =
        acceptsHelpReplyTerminalCompletion(
            expectedGeneration = claim.terminalSequence,
            hostContext = claim.authority.hostContext,
            requestSocket = claim.authority.socket,
        )

    // Captures what a retirement must still match later. The UI and streaming state default to the
    // current objects, which are compared by identity.
    internal fun captureHelpReplyGenerationAuthority(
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

    // Takes the active socket out and clears streaming state without closing the socket; the
    // caller releases it later. With requireExactAuthority, it returns null and changes nothing
    // when a different socket is active.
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

    // Ends a withdrawn socket in the chosen way; nothing happens when no socket was withdrawn.
    // Errors from cancel or close are ignored.
    private fun releaseWithdrawnHelpReplyGenerationAuthority(
        withdrawn: WithdrawnHelpReplyGenerationAuthority?,
        socketRetirement: HelpReplySocketRetirement = HelpReplySocketRetirement.CANCEL,
    ) {
        val socket = withdrawn?.socket ?: return
        // Socket teardown is best effort; failures are ignored.
        runCatching {
            when (socketRetirement) {
                HelpReplySocketRetirement.CANCEL -> socket.cancel()
                HelpReplySocketRetirement.GRACEFUL_CLOSE ->
                    if (!socket.close(1000, "done")) socket.cancel()

                HelpReplySocketRetirement.NONE -> Unit
            }
        }
    }

    // Retires a request that is no longer wanted, only while its token is current and its socket
    // is still the active one. Claiming moves the epoch on, so repeating the call returns false.
    // UI state resets only if it is still the request's own, and its lifecycle closes as
    // ContextLost. Returns true only when this call did the retirement.
    internal fun retireExactStaleHelpReplyGeneration(
        authority: HelpReplyGenerationAuthority,
        expectedSequence: AtomicGenerationEpoch.Token = authority.requestSequence,
        publishRetirement: (() -> Unit)? = null,
    ): Boolean {
        if (
            !helpReplySequence.isCurrent(expectedSequence) ||
            activeHelpReplySocket !== authority.socket
        ) return false
        // The lifecycle belongs to the request only if it still carries the same token instance.
        val phraseLifecycle = activeHelpReplyAdoptionLifecycle
            ?.takeIf { it.sequence === expectedSequence }
        val token = helpReplySequence.claim(expectedSequence) ?: return false
        val withdrawn = withdrawActiveHelpReplyGenerationAuthority(
            expectedSocket = authority.socket,
            requireExactAuthority = true,
        ) ?: return false
        // If another action replaced the UI state meanwhile, that state and the shown content are
        // left alone.
        val stateCurrent = helpReplyUiState === authority.uiState
        val nextState = if (stateCurrent) HelpReplyGenerationUiState() else null
        if (nextState != null) {
            helpReplyUiState = nextState
            overlayMessage = null
            overlayCandidates = emptyList()
        }
        phraseLifecycle?.let {
            closeExactHelpReplyAdoptionLifecycle(it, HelpReplyAdoptionLifecycleReason.ContextLost)
        }
        // The socket is released in finally, so it is cancelled even when publishRetirement
        // throws.
        try {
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

    // Normal end of a stream: the socket is closed gracefully and no retirement UI is published,
    // because the final already updated the screen.
    internal fun completeClaimedHelpReplyTerminal(claim: HelpReplyTerminalClaim): Boolean =
        retireClaimedHelpReplyTerminal(
            claim = claim,
            socketRetirement = HelpReplySocketRetirement.GRACEFUL_CLOSE,
            publishRetirement = {},
        )

    // Retires a request that has already claimed its terminal. The socket is withdrawn only if it
    // is still the claim's socket. The caller's publish step does the UI work, and the socket is
    // then ended as requested. Returns false when the claim is stale.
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

    // Takes the terminal for an active request: it captures the authority and claims a terminal
    // token from the request token. Returns null when the request is not active or its token is no
    // longer current. Later checks compare against the terminal token.
    internal fun claimHelpReplyTerminal(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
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

    // Ends a stream whose host insertion failed. It closes the lifecycle as Failed, drops
    // split-send context and preview, resets and renders, and shows the message as an error. If
    // the claimed terminal cannot retire, the stale path runs with the terminal token.
    internal fun abortHelpReplyStreamingMutation(
        message: String,
        expectedGeneration: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: WebSocket?,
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
            overlayMessage = null
            overlayCandidates = emptyList()
            renderHelpReplyIfCurrent(hostContext)
            showHelpReplyToast(
                message = message,
                error = true,
            )
        }
        if (!completed) {
            retireExactStaleHelpReplyGeneration(claim.authority, claim.terminalSequence)
        }
    }

    // Remembers what was inserted for split-send. The stored candidate carries the inserted,
    // formatted text, while the split source keeps the raw text.
    internal fun rememberLastInsertedHelpReplyForSplitSend(
        candidate: StripContent.HelpReply,
        insertedText: String,
        splitSourceText: String,
    ) {
        lastInsertedHelpReplyText = insertedText
        lastHelpReplySplitSourceText = splitSourceText
        // Storing the inserted text on the candidate keeps the outcome report and the split
        // preview in agreement with the editor.
        lastInsertedHelpReplyCandidate = candidate.copy(text = insertedText)
    }

    internal fun clearLastInsertedHelpReplySplitSendContext() {
        lastInsertedHelpReplyText = null
        lastHelpReplySplitSourceText = null
        lastInsertedHelpReplyCandidate = null
    }

    // Ends a generation with a server error code. UNKNOWN_TEMPLATE drops the selection and the
    // cached templates and refetches. Codes that need membership reset the UI and open the
    // membership overlay. Other codes show an error state whose toast is dismissed later.
    internal fun finishHelpReplyGenerationWithError(
        hostContext: FeatureHostContext,
        code: String,
        message: String,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val unknownTemplate = code == "UNKNOWN_TEMPLATE"
        // For example, code UNKNOWN_TEMPLATE with a blank message gives the template-updated
        // message, while with a non-blank message the server's text is kept.
        val resolvedMessage = when {
            unknownTemplate && message.isBlank() -> "模板已更新，请重试"
            code == "MULTIPLE_PROMPT_NOT_CONFIGURED" -> "这个模板还没配置多条回复"
            else -> message
        }
        // Advancing the refresh epoch drops fetches in flight that could re-save the outdated
        // template list after the cache is cleared.
        if (unknownTemplate) {
            selectedHelpReplyTemplateId = null
            helpReplyTemplateRefreshSequence.advance()
            val scope: HelpReplyTemplateCacheScope? = currentHelpReplyTemplateCacheScope()
            if (scope != null) {
                helpReplyTemplateSnapshotStore().clear(scope)
            }
        }
        overlayMessage = null
        overlayCandidates = emptyList()
        helpReplyStreamingState = null
        discardHelpReplySplitSendPreview()
        // The membership overlay opens on the next turn, so the reset render happens first.
        if (HelpReplyGenerationPlan.requiresMembership(code)) {
            val terminalSequence = helpReplySequence.current()
            helpReplyUiState = HelpReplyGenerationUiState()
            renderHelpReplyIfCurrent(hostContext)
            // Open the membership overlay only if this generation is still the current, idle interaction.
            mainHandler.post {
                // A new generation or a tap in the meantime cancels the overlay.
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
        // The error state is rendered before the refetch, so the message shows while templates
        // reload.
        val state = HelpReplyGenerationPlan.error(resolvedMessage)
        helpReplyUiState = state
        renderHelpReplyIfCurrent(hostContext)
        if (unknownTemplate) {
            refreshHelpReplyTemplates()
        }
        if (state.toast != null) {
            scheduleHelpReplyToastDismiss(hostContext)
        }
    }

    // Ends a generation with a toast and clears shown content and split-send state. Replacing
    // helpReplyUiState is left to showHelpReplyToast, which sets a notice state, or shows a system
    // toast when the overlay is not current.
    internal fun finishHelpReplyGenerationWithToast(
        hostContext: FeatureHostContext,
        message: String,
        error: Boolean = false,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        overlayMessage = null
        overlayCandidates = emptyList()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        discardHelpReplySplitSendPreview()
        renderHelpReplyIfCurrent(hostContext)
        showHelpReplyToast(message, error, hostContext)
    }

    // Gesture and final-commit steps written as functions that take the controller and Ref cells,
    // so handler classes that hold only those references can run them.
    companion object {

        // The send gesture's ownership steps in Ref form, as HelpReplyLongPressPreviewHandler calls
        // them; they follow the local steps of installHelpReplySendGesture.
        internal fun ownsSourceGesture(
            gestureOwner: Ref.ObjectRef<SplitSendGestureOwner?>,
            controller: HelpReplyOverlayController,
            sourceHostContext: FeatureHostContext,
        ): Boolean =
            gestureOwner.element?.let { owner ->
                controller.activeHelpReplyGestureOwner === owner &&
                    controller.isCurrentHelpReplyInteraction(sourceHostContext)
            } == true

        /**
         * Ref form of the send gesture's cancellation update. It acts only while the press owns
         * both the gesture and the exact preview, and keeps the updated preview only if it still
         * owns it after the update.
         */
        internal fun updateOwnedPreviewCancellation(
            gestureOwner: Ref.ObjectRef<SplitSendGestureOwner?>,
            ownedPreview: Ref.ObjectRef<SplitSendPreviewState?>,
            controller: HelpReplyOverlayController,
            latestTranslationYDp: Ref.FloatRef,
        ): Boolean {
            val owner = gestureOwner.element ?: return false
            val preview = ownedPreview.element ?: return false
            // Ownership means the same owner on controller and gesture, the same preview instance,
            // and help-reply mode.
            fun owns(current: SplitSendPreviewState) =
                controller.activeHelpReplyGestureOwner === owner &&
                    controller.activeSplitSendGesture?.owner === owner &&
                    controller.splitSendPreview === current &&
                    controller.isHelpReplyMode()
            if (!owns(preview)) return false
            val updatedPreview =
                controller.updateSplitSendPreviewCancellation(preview, owner, latestTranslationYDp.element)
            // The update may have replaced the preview or the gesture, so a stale result is dropped.
            if (!owns(updatedPreview)) return false
            // Later moves compare against the updated preview instance.
            ownedPreview.element = updatedPreview
            return true
        }

        /**
         * Releases a press's ownership. The controller's owner is cleared only if it is this
         * press's; the shared gesture is cleared when asked; the press's own owner is always
         * dropped.
         */
        internal fun withdrawGestureOwner(
            gestureOwner: Ref.ObjectRef<SplitSendGestureOwner?>,
            controller: HelpReplyOverlayController,
            ownedPreview: Ref.ObjectRef<SplitSendPreviewState?>,
            clearActivePreview: Boolean,
        ) {
            val owner = gestureOwner.element
            if (owner != null && controller.activeHelpReplyGestureOwner === owner) {
                controller.activeHelpReplyGestureOwner = null
            }
            if (clearActivePreview) {
                clearExactActiveSplitGesture(gestureOwner, controller, ownedPreview)
            }
            // Dropped last, because clearing the shared gesture above still needs the owner.
            gestureOwner.element = null
        }

        // Clears the shared gesture only while it and the preview still belong to this press.
        internal fun clearExactActiveSplitGesture(
            gestureOwner: Ref.ObjectRef<SplitSendGestureOwner?>,
            controller: HelpReplyOverlayController,
            ownedPreview: Ref.ObjectRef<SplitSendPreviewState?>,
        ) {
            // Without an owner, the press never held the gesture.
            val owner = gestureOwner.element ?: return
            if (controller.activeSplitSendGesture?.owner === owner &&
                controller.splitSendPreview === ownedPreview.element
            ) {
                controller.activeSplitSendGesture = null
            }
        }

        /**
         * Runs onFinished at most once, whichever publish or discard path gets there first.
         */
        internal fun commitHelpReplyFinalDone(finished: Ref.BooleanRef, onFinished: () -> Unit) {
            // A second call returns here, so onFinished runs only once.
            if (finished.element) return
            finished.element = true
            onFinished()
        }

        /**
         * Ends the tracked presentation and its lifecycle, resets the reply state and shows why
         * the final reply was not inserted before finishing.
         */
        internal fun commitHelpReplyFinalDiscard(
            presentation: HelpReplyAdoptionPresentationBinding?,
            controller: HelpReplyOverlayController,
            claim: HelpReplyTerminalClaim,
            completed: Ref.BooleanRef,
            completion: () -> Unit,
            reason: HelpReplyAdoptionLifecycleReason,
            message: String,
        ) {
            // Without a tracked presentation, only the reset and toast happen.
            presentation?.let {
                it.lifecycle.reporter.discardPresentation(it.lease, reason)
                it.terminal = true
                controller.closeExactHelpReplyAdoptionLifecycle(it.lifecycle, reason)
            }
            // Resets reply state even if a newer request started, because the caller reached this
            // only for the request holding the claim.
            controller.helpReplyUiState = HelpReplyGenerationUiState()
            controller.helpReplyStreamingState = null
            controller.renderHelpReplyIfCurrent(claim.authority.hostContext)
            controller.showHelpReplyToast(message, true)
            commitHelpReplyFinalDone(completed, completion)
        }

        /**
         * Completes a final whose last chunk the host applied or that had nothing left to insert.
         * A stale terminal settles the insert as StaleContext and retires. Otherwise the revision
         * is settled Applied, product finals are committed and promoted, state resets, split-send
         * context is kept, commit and impression are queued for a tracked presentation, and the
         * outcome is reported.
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
            // The host may have answered after the user moved on, so the claim is checked again
            // here.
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
            // Product steps use the tracked presentation's lifecycle, or else the active one.
            val lifecycle = binding?.lifecycle ?: controller.activeHelpReplyAdoptionLifecycle
            controller.commitHelpReplyProductFinalAfterIssued(preparedFinal, lifecycle)
            // A promotion already reported by the appended-final commit has the same id only if it
            // is the same promotion; repeats are dropped by id.
            preparedFinal?.result?.promotion?.let { promotion ->
                controller.publishHelpReplyProductPhasePromotion(
                    promotion,
                    binding?.lifecycle ?: controller.activeHelpReplyAdoptionLifecycle,
                )
            }
            controller.helpReplyUiState = HelpReplyGenerationUiState()
            controller.helpReplyStreamingState = null
            // The committed text is what the editor holds, and the raw reply is kept as the split
            // source.
            controller.rememberLastInsertedHelpReplyForSplitSend(reply, plan.committedText, reply.text)
            controller.markOnboardingHelpReplyCompletedIfNeeded(plan.committedText)
            if (binding != null) {
                // The commit observation's currency check is where the socket is closed
                // gracefully; the presentation counts as committed only if that close still owned
                // the terminal.
                controller.observeHelpReplyAdoptionPresentationCommitted(binding) {
                    controller.completeClaimedHelpReplyTerminal(claim)
                }
                controller.scheduleHelpReplyAdoptionImpression(binding) {
                    binding.lifecycle === controller.activeHelpReplyAdoptionLifecycle
                }
            }
            controller.renderHelpReplyIfCurrent(claim.authority.hostContext)
            // The outcome report carries the committed text, matching what was inserted.
            controller.reportHelpReplyOutcome(reply.copy(text = plan.committedText))
            commitHelpReplyFinalDone(finished, onFinished)
        }

        /**
         * Sends the remaining suffix to the host, guarded by the text the host should already
         * hold. An empty suffix goes straight to publishing. If the host refuses the action, the
         * revision is settled Rejected and the final is discarded with a streaming-failure toast.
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
            // The host commits only if the text before the cursor still ends with the start text
            // plus the streamed text. For example, with "Hi " before generation and "Sure"
            // streamed, it checks for "Hi Sure" and then inserts the suffix.
            val admitted = controller.featureHost.submit(
                claim.authority.hostContext,
                HostAction.CommitTextIfSuffixMatches(
                    state.hostTextBeforeGeneration + state.committedText,
                    plan.textToInsert,
                ),
                HelpReplyFinalChunkAdmitted(
                    controller, claim, insert, finished, onFinished, preparedFinal, binding, reply, plan,
                ),
            )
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

    // Rebuilds the multiple-choice preview from the streamed candidates. Ids and texts are
    // trimmed, and pairs with a blank id or text are dropped, so (" a ","x") is kept as ("a","x")
    // while ("b"," ") is dropped. With none left, nothing changes. An existing reply-choice
    // preview lends its attempt id and animation id.
    internal fun updateHelpReplyMultipleChoicePreview(attemptId: String?) {
        val candidates = helpReplyUiState.streamingCandidates
            .mapNotNull { candidate ->
                val id = candidate.id.trim()
                val text = candidate.text.trim()
                if (id.isBlank() || text.isBlank()) {
                    null
                } else {
                    id to text
                }
            }
        if (candidates.isEmpty()) {
            return
        }
        val current = getSplitSendPreview()
            ?.takeIf {
                it.source == SplitSendPreviewSource.HelpReply && it.mode == SplitSendPreviewMode.ReplyChoice
            }
        // A blank attempt id from the caller falls back to the one already on the preview.
        val previewAttemptId = attemptId?.takeIf(String::isNotBlank) ?: current?.attemptId
        splitSendPreview = SplitSendPreviewState(
            source = SplitSendPreviewSource.HelpReply,
            segments = candidates.map { it.second },
            originalText = candidates.joinToString("\n") { it.second },
            mode = SplitSendPreviewMode.ReplyChoice,
            attemptId = previewAttemptId,
            animationId = current?.animationId ?: 0L,
            candidateIds = candidates.map { it.first },
            usesPresetReplyTypewriter = previewAttemptId?.let(LocalHelpReplyAttemptIdentity::isLocalAttemptId) == true
        )
    }

    // Shows a toast in the overlay when the target context is current and the overlay container
    // exists; otherwise a system Toast. The overlay toast replaces the UI state with a notice and
    // schedules its own dismissal.
    internal fun showHelpReplyToast(
        message: String,
        error: Boolean = false,
        hostContext: FeatureHostContext? = null
    ) {
        val targetHostContext = hostContext ?: renderedHostContext
        if (targetHostContext == null || !isCurrentHelpReplyInteraction(targetHostContext) || !isOverlayContainerInitialized()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return
        }
        helpReplyUiState = HelpReplyGenerationPlan.notice(
            message = message,
            error = error
        )
        renderHelpReplyIfCurrent(targetHostContext)
        scheduleHelpReplyToastDismiss(targetHostContext)
    }

    // Clears the toast after 1800 ms unless a newer toast was scheduled, the interaction changed
    // or the toast is already gone.
    private fun scheduleHelpReplyToastDismiss(hostContext: FeatureHostContext) {
        // Only the most recently shown toast may clear itself.
        val token = helpReplyToastSequence.advance()
        mainHandler.postDelayed({
            if (!helpReplyToastSequence.isCurrent(token) ||
                !isCurrentHelpReplyInteraction(hostContext) ||
                helpReplyUiState.toast == null
            ) {
                return@postDelayed
            }
            // Only the toast is removed; the rest of the state stays.
            helpReplyUiState = helpReplyUiState.copy(toast = null)
            renderHelpReplyIfCurrent(hostContext)
        }, 1800L)
    }

    // Builds the overlay into the container for a current help-reply context. A stale context
    // fails require. It records the rendered context and template snapshot, then lays out header,
    // source field, template grid with utility column, an optional toast on top, and an optional
    // onboarding spotlight.
    internal fun renderInto(hostContext: FeatureHostContext) {
        require(
            hostContext.surface.overlay == OverlaySurface.HelpReply &&
                featureHost.isCurrent(hostContext)
        ) { "HelpReply rendered with a stale host context" }
        renderedHostContext = hostContext
        // A press held over from another context is dropped, but one on the same context survives
        // the re-render.
        if (activeHelpReplyTemplatePressContext != hostContext) {
            activeHelpReplyTemplatePressContext = null
        }
        helpReplyTemplateRefreshRenderPending = false
        // This is the snapshot later refreshes compare against to decide whether a re-render is
        // needed.
        renderedHelpReplyTemplatePresentation = storedHelpReplyTemplatePresentationSnapshot()
        var onboardingSpotlightTarget: View? = null
        val showOnboardingSpotlight = shouldShowHelpReplyOnboardingSpotlight()
        overlayContainer.addView(FrameLayout(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), 0, dp(8), 0)
                addView(overlayHeader(hostContext), LinearLayout.LayoutParams(MATCH_PARENT, dp(40)))
                // An upgrade requirement replaces the rest of the content with the upgrade panel.
                imeUpgradeRequired?.let { signal ->
                    addView(imeUpgradePanel(signal, hostContext), LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                    return@apply
                }
                addView(FrameLayout(context).apply {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(spaceView(HelpReplyOverlaySpec.HEADER_SOURCE_SPACING_DP))
                        addView(helpReplySourceField(hostContext), matchOverlayHeight(HelpReplyOverlaySpec.SOURCE_FIELD_HEIGHT_DP))
                        addView(spaceView(HelpReplyOverlaySpec.SOURCE_GRID_SPACING_DP))
                        // The grid reports its first template button, which becomes the spotlight
                        // target when onboarding is shown.
                        addView(helpReplyGridUtilityFrame(hostContext) { view ->
                            if (showOnboardingSpotlight) {
                                onboardingSpotlightTarget = view
                            }
                        }, matchOverlayHeight(HelpReplyOverlaySpec.GRID_UTILITY_HOST_HEIGHT_DP))
                        addView(spaceView(HelpReplyOverlaySpec.CONTENT_BOTTOM_SPACING_DP))
                    }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    // The toast panel fills the same frame as the content and is added after it,
                    // so it draws on top.
                    helpReplyUiState.toast?.let { toast ->
                        addView(helpReplyToastPanel(toast), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }
                }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The spotlight is added last so it covers the rest, and only if the grid reported a
            // target.
            if (showOnboardingSpotlight) {
                onboardingSpotlightTarget?.let { target ->
                    addView(
                        AndroidSpotlightOverlayView(
                            context = context,
                            targets = listOf(
                                AndroidSpotlightOverlayView.Target(
                                    view = target,
                                    cornerRadiusPx = dp(5).toFloat(),
                                    paddingPx = dp(5).toFloat()
                                )
                            ),
                            dimColor = HELP_REPLY_ONBOARDING_SPOTLIGHT_DIM_COLOR,
                            consumeOutsideTargets = false
                        ).apply {
                            contentDescription = "keyboard.help_reply.onboarding_spotlight"
                        },
                        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    )
                }
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    // Builds the source field in one of three forms: an image strip when images are selected, text
    // cards when text exists, and otherwise two empty-source actions. Every form dims and disables
    // itself while a generation runs.
    private fun helpReplySourceField(hostContext: FeatureHostContext): View {
        val imageState = helpReplyImageSourceController.selection()
        if (imageState.images.isNotEmpty()) {
            // The revision and id order captured at build time are compared by the drag checks, so
            // a drag on an outdated strip does nothing.
            val interactionRevision = imageState.sourceRevision
            val interactionImageIds = imageState.images.map { image -> image.payload.id }
            return LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(4), dp(8), dp(4))
                background = helpReplyPassiveSourceBackground(hasSource = true)
                contentDescription = "已添加 ${imageState.images.size} 张图片"
                // 仅当图片选择与构建时一致时才允许拖动排序
                val reorderStrip = HelpReplyImageReorderStrip(
                    context = context,
                    canInteract = {
                        val state = helpReplyImageSourceController.selection()
                        isCurrentHelpReplyInteraction(hostContext) &&
                            !isHelpReplyGenerating() &&
                            !helpReplyImageSourceController.isImportInFlight() &&
                            state.sourceRevision == interactionRevision &&
                            state.images.map { image -> image.payload.id } == interactionImageIds
                    },
                    onMove = { imageId, fromIndex, toIndex ->
                        val state = helpReplyImageSourceController.selection()
                        val canMove = isCurrentHelpReplyInteraction(hostContext) &&
                            !isHelpReplyGenerating() &&
                            !helpReplyImageSourceController.isImportInFlight() &&
                            state.sourceRevision == interactionRevision &&
                            state.images.map { image -> image.payload.id } == interactionImageIds &&
                            state.images.getOrNull(fromIndex)?.payload?.id == imageId
                        if (canMove) helpReplyImageSourceController.move(imageId, toIndex)
                    }
                )
                // One tile per selected image, in selection order.
                reorderStrip.submitTiles(
                    imageState.images.map { image ->
                        helpReplyImageTile(image, hostContext)
                    }
                )
                // Strip width is one slot per image; for example, 2 images give dp(100).
                addView(
                    reorderStrip,
                    LinearLayout.LayoutParams(
                        dp(imageState.images.size * HELP_REPLY_IMAGE_TILE_SLOT_DP),
                        dp(43)
                    )
                )
                // The add button shows while fewer than 3 images are selected and no generation
                // runs.
                if (imageState.images.size < 3 && !isHelpReplyGenerating()) {
                    addView(
                        helpReplyAddImageButton(hostContext),
                        LinearLayout.LayoutParams(dp(43), dp(43))
                    )
                }
                // Weighted spacer that pushes the status text to the end.
                addView(
                    View(context),
                    LinearLayout.LayoutParams(0, 1, 1f)
                )
                addView(
                    TextView(context).apply {
                        val failedImages = imageState.images.filter { image ->
                            image.upload is HelpReplyImageUploadState.Failed
                        }
                        // Failure wins over uploading, and ready shows only once asset ids exist.
                        text = when {
                            failedImages.isNotEmpty() -> "点此重试"
                            imageState.assetIdsOrNull == null -> "上传中"
                            else -> "已就绪"
                        }
                        textSize = 12f
                        setTextColor(uiColors.KEYBOARD_MUTED)
                        gravity = Gravity.CENTER
                        if (failedImages.isNotEmpty() && !isHelpReplyGenerating()) {
                            // Retry re-checks at tap time. map runs every retry before any checks
                            // the results, so one started retry does not skip the rest, and a
                            // re-render happens only if at least one started.
                            setHelpReplyInteractionClickListener(hostContext) { token ->
                                val currentState =
                                    helpReplyImageSourceController.selection()
                                val stillFailed = currentState.images.any { image ->
                                    image.upload is HelpReplyImageUploadState.Failed &&
                                        image.payload.id in
                                            failedImages.map { failed -> failed.payload.id }
                                }
                                val isCurrent = isCurrentHelpReplyInteraction(token) &&
                                    !isHelpReplyGenerating()
                                val retried = if (isCurrent && stillFailed) {
                                    failedImages.map { failed ->
                                        helpReplyImageSourceController.retryUpload(failed.payload.id)
                                    }.any { it }
                                } else {
                                    false
                                }
                                if (retried) renderHelpReplyIfCurrent(token)
                            }
                        }
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        }
        // Text cards show the structured source items; clearing goes through
        // clearHelpReplyTextSource, which re-checks state.
        val textState = currentHelpReplyTextSourceState()
        if (!textState.isEmpty) {
            return HelpReplyTextCardStackView(
                context = context,
                colors = HelpReplyTextCardStackColors(
                    isDark = uiColors.isDark,
                    key = uiColors.KEY,
                    keyboardInk = uiColors.KEYBOARD_INK,
                    sourceStroke = -12349464,
                    keyboardStroke = uiColors.KEYBOARD_STROKE,
                    accent = uiColors.ACCENT,
                    danger = uiColors.DANGER,
                    transparent = uiColors.TRANSPARENT
                ),
                canInteract = { isCurrentHelpReplyInteraction(hostContext) && !isHelpReplyGenerating() },
                isGenerating = { isHelpReplyGenerating() },
                onClearSource = { clearHelpReplyTextSource(hostContext) }
            ).apply {
                isEnabled = !isHelpReplyGenerating()
                isClickable = !isHelpReplyGenerating()
                isFocusable = !isHelpReplyGenerating()
                alpha = if (isHelpReplyGenerating()) 0.42f else 1f
                submitItems(textState.items)
            }
        }
        // Empty source: paste and pick-image actions split the width, with a spinner shown while
        // generating.
        val disabled = isHelpReplyGenerating()
        return FrameLayout(context).apply {
            isEnabled = !disabled
            alpha = if (disabled) 0.42f else 1f
            background = helpReplySourceBackground(hasSource = false)
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(
                        helpReplyEmptySourceAction(
                            label = "粘贴TA的话",
                            iconRes = R.drawable.ic_keyboard_plus,
                            hostContext = hostContext,
                            enabled = !disabled
                        ) { token ->
                            pasteHelpReplySource(token)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    )
                    addView(
                        View(context).apply {
                            importantForAccessibility =
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            // Divider whose accent colour fades out at both ends.
                            background = GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                intArrayOf(
                                    colorWithAlpha(uiColors.ACCENT, 0),
                                    colorWithAlpha(uiColors.ACCENT, 107),
                                    colorWithAlpha(uiColors.ACCENT, 0)
                                )
                            )
                        },
                        LinearLayout.LayoutParams(dp(1), dp(30))
                    )
                    addView(
                        helpReplyEmptySourceAction(
                            label = "上传图片",
                            iconRes = R.drawable.ic_keyboard_photo,
                            hostContext = hostContext,
                            enabled = !disabled
                        ) { token ->
                            openHelpReplyImagePicker(token)
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    )
                },
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // The spinner is the only sign of a running generation in the empty field.
            if (disabled) {
                addView(
                    ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply { isIndeterminate = true },
                    FrameLayout.LayoutParams(
                        dp(26),
                        dp(26),
                        Gravity.CENTER_VERTICAL or Gravity.END
                    ).apply { rightMargin = dp(12) }
                )
            }
        }
    }

    // Icon-and-label action for the empty source field. It gets a click handler only when enabled,
    // and the handler re-checks the interaction at tap time.
    private fun helpReplyEmptySourceAction(
        label: String,
        iconRes: Int,
        hostContext: FeatureHostContext,
        enabled: Boolean,
        action: (FeatureHostContext) -> Unit
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
            contentDescription = label
            if (enabled) setHelpReplyInteractionClickListener(hostContext, action)
            addView(
                ImageView(context).apply {
                    setImageResource(iconRes)
                    setColorFilter(uiColors.KEYBOARD_MUTED)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    //仅当iconRes等于R.drawable.ic_keyboard_plus时设置"添加来源"无障碍标签
                    contentDescription = when (iconRes) {
                        R.drawable.ic_keyboard_plus -> "添加来源"
                        else -> null
                    }
                },
                LinearLayout.LayoutParams(dp(18), dp(18)).apply { rightMargin = dp(6) }
            )
            addView(
                TextView(context).apply {
                    text = label
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    isSingleLine = true
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
    }
    // Header button for the paste mode. It shows only for a current help-reply interaction with a
    // text source and no running generation; otherwise null.
    internal fun helpReplyPasteModeHeaderAccessory(hostContext: FeatureHostContext): View? {
        return if (
            featureHost.isCurrent(hostContext) &&
            isHelpReplyMode() &&
            !currentHelpReplyTextSourceState().isEmpty &&
            !isHelpReplyGenerating()
        ) {
            helpReplyPasteModeButton(hostContext)
        } else {
            null
        }
    }

    // Shows the current paste mode and toggles it on tap, then re-renders.
    private fun helpReplyPasteModeButton(hostContext: FeatureHostContext): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            contentDescription = "粘贴模式：${helpReplyPasteMode.title}"
            background = with(AkUi) {
                context.buttonBackground(
                    normal = uiColors.KEY,
                    pressed = uiColors.KEY_PRESSED,
                    radiusDp = 5,
                    strokeColor = null
                )
            }
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_keyboard_swap_horizontal)
                    setColorFilter(uiColors.KEYBOARD_INK)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                },
                LinearLayout.LayoutParams(dp(16), dp(16)).apply { rightMargin = dp(7) }
            )
            addView(
                TextView(context).apply {
                    text = helpReplyPasteMode.title
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            isClickable = true
            isFocusable = true
            //先切换粘贴模式，再通过renderHelpReplyIfCurrent重绘
            setHelpReplyInteractionClickListener(hostContext) {
                helpReplyPasteMode = helpReplyPasteMode.toggled()
                renderHelpReplyIfCurrent(hostContext)
            }
        }
    }

    // Opens the picker for more images; the picker call re-checks generation and the 3-image
    // limit.
    private fun helpReplyAddImageButton(hostContext: FeatureHostContext): ImageButton {
        return ImageButton(context).apply {
            setImageResource(R.drawable.ic_keyboard_photo)
            setColorFilter(uiColors.KEYBOARD_INK)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = keyUtilityBackground()
            contentDescription = "从相册添加图片"
            setHelpReplyInteractionClickListener(hostContext) { token ->
                openHelpReplyImagePicker(token)
            }
        }
    }


    // Builds one draggable tile. The thumbnail is decoded from disk on each build, with a
    // placeholder icon when there is no path or decoding fails.
    private fun helpReplyImageTile(
        image: HelpReplySelectedImage,
        hostContext: FeatureHostContext,
    ): HelpReplyImageReorderStrip.Tile {
        val container = FrameLayout(context)
        val imageFrame = FrameLayout(context)
        val preview = image.payload.thumbnailPath
            ?.let { path -> BitmapFactory.decodeFile(path) }
        imageFrame.addView(
            ImageView(context).apply {
                if (preview != null) {
                    setImageBitmap(preview)
                } else {
                    setImageResource(R.drawable.ic_keyboard_photo)
                    setColorFilter(uiColors.KEYBOARD_MUTED)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "帮回图片"
                background = helpReplyPassiveSourceBackground(hasSource = true)
            },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // A small spinner covers the image while it uploads.
        if (image.upload is HelpReplyImageUploadState.Uploading) {
            imageFrame.addView(
                ProgressBar(context, null, android.R.attr.progressBarStyleSmall),
                FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER),
            )
        }
        container.addView(imageFrame, FrameLayout.LayoutParams(dp(43), dp(43), Gravity.START))
        val remove = ImageView(context).apply {
            setImageResource(R.drawable.ic_keyboard_close)
            setColorFilter(uiColors.ON_DARK)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val padding = dp(4)
            setPadding(padding, padding, padding, padding)
            contentDescription = "删除图片"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xb8000000.toInt())
            }
            // Removal goes through the controller, which is bound to this image's id.
            setHelpReplyInteractionClickListener(hostContext) {
                helpReplyImageSourceController.remove(image.payload.id)
            }
        }
        // The remove button sits 25 dp in from the left, overlapping the 43 dp image's top edge.
        container.addView(remove, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.START or Gravity.TOP).apply {
            leftMargin = dp(25)
        })
        // Only the image frame is given as the drag handle. The remove button is listed
        // separately as an excluded touch target.
        return HelpReplyImageReorderStrip.Tile(
            id = image.payload.id,
            root = container,
            dragHandle = imageFrame,
            excludedTouchTargets = listOf(remove),
        )
    }

    // Wraps the grid row in a frame that fills its host.
    private fun helpReplyGridUtilityFrame(
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): FrameLayout {
        return FrameLayout(context).apply {
            addView(
                helpReplyGridUtilityRow(hostContext, onFirstTemplateForOnboarding),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        }
    }

    // Template grid on the left with a weight, and a fixed-width utility column on the right.
    private fun helpReplyGridUtilityRow(
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            addView(
                helpReplyMainPanel(hostContext, onFirstTemplateForOnboarding),
                LinearLayout.LayoutParams(0, dp(HelpReplyOverlaySpec.TEMPLATE_VIEWPORT_HEIGHT_DP), 1f).apply {
                    rightMargin = dp(HelpReplyOverlaySpec.GRID_UTILITY_SPACING_DP)
                },
            )
            addView(
                helpReplyUtilityColumn(hostContext),
                LinearLayout.LayoutParams(dp(HelpReplyOverlaySpec.UTILITY_WIDTH_DP), dp(HelpReplyOverlaySpec.UTILITY_COLUMN_HOST_HEIGHT_DP)),
            )
        }
    }

    // The spotlight shows for an onboarding source that is non-blank, not dismissed, with no toast
    // and no running generation.
    internal fun shouldShowHelpReplyOnboardingSpotlight(): Boolean {
        return helpReplySourceIsOnboarding &&
            !helpReplyOnboardingSpotlightDismissed &&
            !helpReplyDisplaySource(maxChars = 1).isNullOrBlank() &&
            helpReplyUiState.toast == null &&
            !helpReplyUiState.isGenerating
    }

    // Shows the empty-state panel when no templates are stored, otherwise the grid.
    private fun helpReplyMainPanel(
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): View {
        val templates = helpReplyTemplatesForOverlay()
        return if (templates.isEmpty()) {
            helpReplyTemplateEmptyState(hostContext)
        } else {
            helpReplyTemplateGrid(
                templates = templates,
                hostContext = hostContext,
                onFirstTemplateForOnboarding = onFirstTemplateForOnboarding,
            )
        }
    }

    // Empty-state panel with a title and detail. A button leading to the app's template settings
    // appears only when the presentation has an action label.
    private fun helpReplyTemplateEmptyState(hostContext: FeatureHostContext): View {
        val presentation = helpReplyTemplateEmptyPresentation()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(8), dp(14), dp(8))
            addView(
                TextView(context).apply {
                    text = presentation.title
                    textSize = 15f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            addView(
                TextView(context).apply {
                    text = presentation.detail
                    textSize = 11.5f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 2
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(5)
                },
            )
            presentation.actionLabel
                ?.let { label ->
                    addView(
                        TextView(context).apply {
                            text = label
                            contentDescription = "打开 App 回复模板设置"
                            textSize = 12.5f
                            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                            setTextColor(uiColors.ON_ACCENT)
                            gravity = Gravity.CENTER
                            setPadding(dp(14), 0, dp(14), 0)
                            background = with(AkUi) { context.roundedDrawable(uiColors.ACCENT, 15) }
                            isClickable = true
                            isFocusable = true
                            setHelpReplyInteractionClickListener(hostContext) { openTemplateLayoutHandoff(it) }
                        },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)).apply {
                            topMargin = dp(10)
                        },
                    )
                }
        }
    }

    // Centred toast pill, up to two lines. Its width is the smaller of the spec maximum and the
    // screen width minus 36 dp.
    private fun helpReplyToastPanel(toast: HelpReplyKeyboardToast): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(
                TextView(context).apply {
                    text = toast.message
                    textSize = HelpReplyOverlaySpec.TOAST_TEXT_SIZE_SP.toFloat()
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    setTextColor(
                        when {
                            toast.style == HelpReplyToastStyle.Info && uiColors.isDark -> 0xff171c24.toInt()
                            else -> uiColors.ON_DARK
                        },
                    )
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(dp(12), 0, dp(12), 0)
                    background = helpReplyToastBackground(toast.style)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)).apply {
                    width = minOf(dp(HelpReplyOverlaySpec.TOAST_MAX_WIDTH_DP), context.resources.displayMetrics.widthPixels - dp(36))
                },
            )
        }
    }

    // Scrollable grid of template buttons plus a final layout-entry button. Cell indices run one
    // past the templates; for example, 4 templates in 3 columns give rows [0,1,2] and [3,4], where
    // 4 is the layout button and the row's third slot is a blank View.
    private fun helpReplyTemplateGrid(
        templates: List<TemplateChoice>,
        hostContext: FeatureHostContext,
        onFirstTemplateForOnboarding: (View) -> Unit = {},
    ): View {
        return ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    alpha = if (isHelpReplyGenerating()) 0.42f else 1f
                    // Null when the selection is no longer stored, so no button is highlighted.
                    val selectedTemplateId = resolvedHelpReplyTemplateId(templates)
                    // One cell per template plus a trailing cell for the layout entry button.
                    val cells = (templates.indices.toList() + listOf(templates.size)).chunked(HELP_REPLY_TEMPLATE_COLUMNS)
                    cells.forEachIndexed { index, rowCells ->
                        addView(
                            LinearLayout(context).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = Gravity.CENTER_VERTICAL
                                repeat(HELP_REPLY_TEMPLATE_COLUMNS) { column ->
                                    val cellIndex = rowCells.getOrNull(column)
                                    val child = when {
                                        cellIndex == null -> View(context)
                                        cellIndex == templates.size -> helpReplyTemplateLayoutEntryButton(
                                            enabled = !isHelpReplyGenerating(),
                                            hostContext = hostContext,
                                        )
                                        else -> helpReplyTemplateButton(
                                            template = templates[cellIndex],
                                            selected = templates[cellIndex].id == selectedTemplateId,
                                            enabled = !isHelpReplyGenerating(),
                                            hostContext = hostContext,
                                        ).also { button ->
                                            if (index == 0 && column == 0) onFirstTemplateForOnboarding(button)
                                        }
                                    }
                                    addView(
                                        child,
                                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                                            rightMargin = if (column == HELP_REPLY_TEMPLATE_COLUMNS - 1) 0 else dp(HelpReplyOverlaySpec.KEY_COLUMN_SPACING_DP)
                                        },
                                    )
                                }
                            },
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(HelpReplyOverlaySpec.TEMPLATE_BUTTON_HEIGHT_DP)).apply {
                                bottomMargin = if (index == cells.lastIndex) 0 else dp(HelpReplyOverlaySpec.KEY_ROW_SPACING_DP)
                            },
                        )
                    }
                },
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    // One template key. A tap selects it for a single reply and a long press for multiple replies.
    // While disabled, all listeners are removed.
    private fun helpReplyTemplateButton(
        template: TemplateChoice,
        selected: Boolean,
        enabled: Boolean,
        hostContext: FeatureHostContext,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            contentDescription = template.displayName
            isEnabled = enabled
            setPadding(dp(5), 0, dp(5), 0)
            background = helpReplyTemplateBackground(selected)
            isClickable = enabled
            isFocusable = enabled
            addView(
                TextView(context).apply {
                    text = template.emoji
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSingleLine = true
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(dp(18), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    rightMargin = dp(5)
                },
            )
            addView(
                TextView(context).apply {
                    text = template.displayName
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_INK)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSingleLine = true
                    setAutoSizeTextTypeUniformWithConfiguration(
                        11,
                        14,
                        1,
                        TypedValue.COMPLEX_UNIT_SP,
                    )
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
            )
            if (enabled) {
                // The touch listener only tracks the press for deferred refreshes and returns
                // false, so click and long-click still fire.
                setOnTouchListener { _, event ->
                    handleHelpReplyTemplatePress(hostContext, event.actionMasked)
                    false
                }
                setHelpReplyInteractionClickListener(hostContext) {
                    selectHelpReplyTemplate(template, hostContext = it)
                }
                // A long press selects the same template, but with the "multiple" reply count mode
                // instead of the default.
                setHelpReplyInteractionLongClickListener(hostContext) {
                    selectHelpReplyTemplate(template, replyCountMode = "multiple", hostContext = it)
                }
            } else {
                setOnTouchListener(null)
                setOnClickListener(null)
                setOnLongClickListener(null)
            }
            isClickable = enabled
            isFocusable = enabled
        }
    }

    // Trailing grid key that opens the app's template order screen; it gets no click handler while
    // disabled.
    private fun helpReplyTemplateLayoutEntryButton(
        enabled: Boolean,
        hostContext: FeatureHostContext,
    ): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            contentDescription = "打开 App 调整模板顺序"
            isEnabled = enabled
            setPadding(dp(5), 0, dp(5), 0)
            background = helpReplyTemplateLayoutEntryBackground()
            isClickable = enabled
            isFocusable = enabled
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_keyboard_swap_vertical)
                    setColorFilter(uiColors.KEYBOARD_MUTED)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(17), dp(17)).apply {
                    rightMargin = dp(5)
                },
            )
            addView(
                TextView(context).apply {
                    text = "调整顺序"
                    textSize = 14f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                    setTextColor(uiColors.KEYBOARD_MUTED)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    isSingleLine = true
                    setAutoSizeTextTypeUniformWithConfiguration(
                        11,
                        14,
                        1,
                        TypedValue.COMPLEX_UNIT_SP,
                    )
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
            )
            if (enabled) {
                setHelpReplyInteractionClickListener(hostContext) { openTemplateLayoutHandoff(it) }
            } else {
                setOnClickListener(null)
            }
        }
    }

    // Dashed outline shared by the pressed and normal states, filled only when pressed.
    private fun helpReplyTemplateLayoutEntryBackground(): StateListDrawable =
        StateListDrawable().apply {
            // Light palettes use a translucent black dashed outline.
            val strokeColor = if (uiColors.isDark) {
                uiColors.KEYBOARD_STROKE
            } else {
                0x33000000
            }
            addState(
                intArrayOf(android.R.attr.state_pressed),
                helpReplyTemplateLayoutEntryShape(strokeColor, uiColors.KEY_PRESSED)
            )
            addState(
                intArrayOf(),
                helpReplyTemplateLayoutEntryShape(strokeColor, Color.TRANSPARENT)
            )
        }

    // Rounded 1 dp stroke dashed with 4 dp dashes and 3 dp gaps.
    private fun helpReplyTemplateLayoutEntryShape(strokeColor: Int, fillColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = dp(5).toFloat()
            setStroke(dp(1), strokeColor, dp(4).toFloat(), dp(3).toFloat())
        }

    // Stacks the utility actions from the spec with 8 dp between them. Send takes the leftover
    // height; the others use their spec height.
    private fun helpReplyUtilityColumn(hostContext: FeatureHostContext): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            alpha = if (isHelpReplyGenerating()) 0.42f else 1f
            HelpReplyOverlaySpec.utilityActions.forEachIndexed { index, action ->
                // The send button fills the remaining column height.
                val isFillAnchor = action.id == "send"
                addView(
                    helpReplyUtilityButton(
                        action = action,
                        enabled = !isHelpReplyGenerating(),
                        hostContext = hostContext
                    ),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        if (isFillAnchor) {
                            0
                        } else {
                            dp(HelpReplyOverlaySpec.utilityButtonHeightDp(action))
                        },
                        if (isFillAnchor) 1f else 0f
                    ).apply {
                        topMargin = if (index == 0) 0 else dp(8)
                    }
                )
            }
        }

    // Utility key. Send shows the host's return-key title and uses the split-send gesture, delete
    // shows only an icon, and the others run their action through HelpReplyUtilityButtonAction.
    private fun helpReplyUtilityButton(
        action: HelpReplyUtilityAction,
        enabled: Boolean,
        hostContext: FeatureHostContext
    ): TextView =
        TextView(context).apply {
            val actionLabel = if (action.id == "send") {
                currentReturnKeyTitle
            } else {
                action.fallbackLabel
            }
            text = if (action.id == "delete") "" else actionLabel
            contentDescription = actionLabel
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setTextColor(uiColors.KEYBOARD_INK)
            isEnabled = enabled
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            background = keyUtilityBackground()
            if (action.id == "delete") {
                setKeyboardIcon(this, R.drawable.ic_keyboard_delete, 23)
            }
            isClickable = enabled
            isFocusable = enabled
            if (action.id == "send") {
                installHelpReplySendGesture(this, enabled, hostContext)
            } else if (enabled) {
                setHelpReplyInteractionClickListener(
                    hostContext,
                    HelpReplyUtilityButtonAction(this, action, this@HelpReplyOverlayController),
                )
            } else {
                setOnClickListener(null)
            }
            isClickable = enabled
            isFocusable = enabled
        }

    // A tap sends; a long press opens the split-send preview, which a drag past the
    // cancel threshold cancels on release.
    @SuppressLint("ClickableViewAccessibility")
    private fun installHelpReplySendGesture(
        button: TextView,
        enabled: Boolean,
        sourceHostContext: FeatureHostContext
    ) {
        // A disabled send key gets no gesture at all.
        if (!enabled) {
            button.setOnTouchListener(null)
            button.setOnClickListener(null)
            return
        }

        // State for one install, shared by every press on this button; each ACTION_DOWN resets it.
        var activePreview: SplitSendPreviewState? = null
        var activeGestureOwner: SplitSendGestureOwner? = null
        var startRawX = 0f
        var startRawY = 0f
        var deltaX = 0f
        var deltaY = 0f
        var longPressStarted = false

        // Before a preview opens, the press owns the gesture while its owner is the controller's
        // and the interaction is current.
        fun sourceOwnsGesture(): Boolean =
            activeGestureOwner?.let { owner ->
                activeHelpReplyGestureOwner === owner &&
                    isCurrentHelpReplyInteraction(sourceHostContext)
            } == true

        // Once a preview opened, ownership also needs the same shared gesture owner and the same
        // preview instance.
        fun previewOwnsGesture(): Boolean =
            activeGestureOwner?.let { owner ->
                val preview = activePreview ?: return@let false
                activeHelpReplyGestureOwner === owner &&
                    getActiveSplitSendGesture()?.owner === owner &&
                    getSplitSendPreview() === preview &&
                    isHelpReplyMode()
            } == true

        fun currentGestureOwns(): Boolean =
            if (activePreview != null) previewOwnsGesture() else sourceOwnsGesture()

        // Releases this press's ownership. The controller owner is cleared only if it is this
        // press's, and the shared gesture only if asked and it still matches this press's preview.
        fun clearOwnedGestureState(clearActivePreview: Boolean) {
            val owner = activeGestureOwner
            if (owner != null && activeHelpReplyGestureOwner === owner) {
                activeHelpReplyGestureOwner = null
            }
            if (clearActivePreview && activeGestureOwner != null) {
                val preview = activePreview
                if (
                    getActiveSplitSendGesture()?.owner === activeGestureOwner &&
                    getSplitSendPreview() === preview
                ) {
                    activeSplitSendGesture = null
                }
            }
            activeGestureOwner = null
        }

        // Feeds the current vertical drag into the preview's cancel state and keeps the result
        // only if the press still owns the gesture and the updated preview.
        fun updateOwnedPreviewCancellation(): Boolean {
            val owner = activeGestureOwner ?: return false
            val preview = activePreview ?: return false
            if (!previewOwnsGesture()) {
                return false
            }
            val updatedPreview = updateSplitSendPreviewCancellation(
                preview,
                owner,
                deltaY
            ) ?: return false
            // The update may have replaced the preview or gesture, so ownership is checked again
            // against the returned instance.
            if (activeHelpReplyGestureOwner !== owner ||
                getActiveSplitSendGesture()?.owner !== owner ||
                getSplitSendPreview() !== updatedPreview ||
                !isHelpReplyMode()
            ) {
                return false
            }
            activePreview = updatedPreview
            return true
        }

        // Runs 340 ms after ACTION_DOWN. It opens a split-send preview only if the press still
        // owns the gesture, is still pressed, and has not started one already.
        val longPress = Runnable {
            val owner = activeGestureOwner ?: return@Runnable
            if (
                !sourceOwnsGesture() ||
                longPressStarted ||
                !button.isPressed
            ) {
                return@Runnable
            }
            longPressStarted = true
            // The shared gesture is recorded before the preview request, so the host sees which
            // press the preview belongs to.
            activeSplitSendGesture = ActiveSplitSendGesture(owner, startRawX, startRawY, deltaX, deltaY)
            // No preview drops ownership. A preview that arrives while this press still owns the
            // gesture is adopted and given the current drag; one that arrives after ownership
            // moved is cancelled.
            beginHelpReplySplitSendPreview(
                hostContext = sourceHostContext,
                gestureOwner = owner
            ) { preview ->
                if (preview == null) {
                    clearOwnedGestureState(clearActivePreview = true)
                    activePreview = null
                } else if (
                    activeGestureOwner === owner &&
                    activeHelpReplyGestureOwner === owner &&
                    isHelpReplyMode()
                ) {
                    activePreview = preview
                    updateOwnedPreviewCancellation()
                } else {
                    clearOwnedGestureState(clearActivePreview = true)
                    activePreview = null
                    cancelSplitSendPreview(preview, owner)
                }
            }
        }

        // Resets the press. It removes the pending long-press, unpresses the button, zeroes the
        // deltas and releases ownership. With cancel false, the shared gesture stays, so an open
        // preview remains.
        fun finish(cancel: Boolean = true) {
            mainHandler.removeCallbacks(longPress)
            button.isPressed = false
            deltaX = 0f
            deltaY = 0f
            longPressStarted = false
            clearOwnedGestureState(clearActivePreview = cancel)
            activePreview = null
        }

        // Any event other than ACTION_DOWN on a press that lost ownership resets it and returns
        // false, so a stale press cannot send or cancel.
        button.setOnTouchListener { view, event ->
            if (
                event.actionMasked != MotionEvent.ACTION_DOWN &&
                !currentGestureOwns()
            ) {
                mainHandler.removeCallbacks(longPress)
                button.isPressed = false
                clearOwnedGestureState(clearActivePreview = true)
                activePreview = null
                return@setOnTouchListener false
            }
            when (event.actionMasked) {
                // Starts a press only for a current interaction, with a fresh owner token, and
                // arms the pre-send observation before anything else.
                MotionEvent.ACTION_DOWN -> {
                    if (!isCurrentHelpReplyInteraction(sourceHostContext)) {
                        return@setOnTouchListener false
                    }
                    adoptionActionObserver.requestPreSendObservationArm()
                    // Keeps parent views from taking the touch stream during a drag.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    view.isPressed = true
                    startRawX = event.rawX
                    startRawY = event.rawY
                    deltaX = 0f
                    deltaY = 0f
                    longPressStarted = false
                    activePreview = null
                    val owner = SplitSendGestureOwner()
                    activeGestureOwner = owner
                    activeHelpReplyGestureOwner = owner
                    activeSplitSendGesture = null
                    mainHandler.removeCallbacks(longPress)
                    // The long-press timer is reset per press, so only one is pending.
                    mainHandler.postDelayed(longPress, 340L)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Deltas are kept in dp; for example, 105 px at density 2.625 is 40 dp.
                    deltaX = (event.rawX - startRawX) / context.resources.displayMetrics.density
                    deltaY = (event.rawY - startRawY) / context.resources.displayMetrics.density
                    // Movement only matters after a preview opened; before that the deltas are
                    // just stored.
                    if (activePreview != null) {
                        val owner = requireNotNull(activeGestureOwner)
                        val active = getActiveSplitSendGesture()
                            ?.takeIf { it.owner === owner }
                            ?.copy(latestTranslationXDp = deltaX, latestTranslationYDp = deltaY)
                        activeSplitSendGesture = active
                        updateOwnedPreviewCancellation()
                    }
                    true
                }
                // On release, a plain tap sends. An open preview either cancels when the drag
                // passed the cancel threshold, or stays open for the user to act on. finish keeps
                // the shared gesture whenever a preview existed, so the checks below can still
                // match it.
                MotionEvent.ACTION_UP -> {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    val owner = requireNotNull(activeGestureOwner)
                    val pendingPreview = activePreview
                    val hadPreview = pendingPreview != null
                    val longPressed = longPressStarted
                    val cancelling = hadPreview &&
                        SplitSendGesturePlan.isCancelling(deltaY)
                    finish(cancel = !hadPreview)
                    // Cancellation applies only if the preview and gesture still belong to this
                    // press.
                    if (hadPreview && cancelling) {
                        if (
                            getSplitSendPreview() === pendingPreview &&
                            getActiveSplitSendGesture()?.owner === owner
                        ) {
                            cancelSplitSendPreview(requireNotNull(pendingPreview), owner)
                            return@setOnTouchListener true
                        }
                    }
                    // A kept preview releases the shared gesture but stays on screen.
                    if (hadPreview) {
                        if (
                            getSplitSendPreview() === pendingPreview &&
                            getActiveSplitSendGesture()?.owner === owner
                        ) {
                            activeSplitSendGesture = null
                        }
                    } else if (!longPressed) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        sendHelpReplyCandidateOrGenerate(sourceHostContext)
                    }
                    true
                }
                // A system cancel keeps a preview this press still owns and otherwise releases
                // everything.
                MotionEvent.ACTION_CANCEL -> {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    val owner = requireNotNull(activeGestureOwner)
                    val hadPreview = activePreview != null &&
                        getSplitSendPreview() === activePreview &&
                        getActiveSplitSendGesture()?.owner === owner
                    finish(cancel = !hadPreview)
                    true
                }
                else -> true
            }
        }
    }

    // Inserts one choice from the reply-choice preview for a current interaction.
    internal fun insertHelpReplyChoice(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
        index: Int,
        text: String
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        performHelpReplyChoiceInsert(hostContext, expectedPreview, index, text)
    }

    // Inserts a chosen reply. It checks the preview is the exact one shown, formats the text, and
    // submits it to the host with a tracked candidate insert when the presentation allows. Blank
    // formatted text shows a toast instead.
    private fun performHelpReplyChoiceInsert(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
        index: Int,
        text: String,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        // An older or replaced preview is ignored by identity.
        val preview = splitSendPreview?.takeIf { it === expectedPreview } ?: return
        if (preview.source != SplitSendPreviewSource.HelpReply ||
            preview.mode != SplitSendPreviewMode.ReplyChoice
        ) return
        // An index past the candidate ids gives a null id, sent on as empty.
        val candidateId = preview.candidateIds.getOrNull(index)
        val attemptId = preview.attemptId
        val formattedText = formatGeneratedTextForInsert(text)
        if (formattedText.trim().isEmpty()) {
            showHelpReplyToast("没有生成可插入内容", true)
            return
        }
        // The adoption candidate keeps the raw text, while the host receives the formatted text.
        val candidate = HelpReplyAdoptionCandidate(candidateId.orEmpty(), index, text)
        // Each choice insert gets fresh final product content, published by the result handler.
        val productContent = newHelpReplyFinalProductContent()
        prepareHelpReplyCandidateInsert(
            activeHelpReplyAdoptionPresentation,
            candidate,
            formattedText,
            productContent,
        ) prepared@{ insertPrepared ->
            if (!isCurrentHelpReplyInteraction(hostContext) ||
                splitSendPreview !== preview
            ) {
                settleHelpReplyCandidateInsert(
                    insertPrepared,
                    HelpReplyAdoptionInsertResolution.StaleContext,
                )
                return@prepared
            }
            // `admitted` only says whether the host accepted the action. The handler settles the
            // terminal result: stale, applied (the formatted text now sits in the editor and the
            // raw text is the split source) or rejected.
            val admitted = featureHost.submit(
                hostContext,
                HostAction.CommitText(formattedText),
                ChoiceInsertResultHandler(
                    this,
                    hostContext,
                    preview,
                    insertPrepared,
                    productContent,
                    formattedText,
                    attemptId,
                    candidateId.orEmpty(),
                    index,
                    text,
                ),
            )
            // A refused submission settles as Rejected, which frees the presentation for another
            // choice, and tells the user if still current.
            if (!admitted) {
                settleHelpReplyCandidateInsert(
                    insertPrepared,
                    HelpReplyAdoptionInsertResolution.Rejected,
                )
                if (isCurrentHelpReplyInteraction(hostContext)) {
                    showHelpReplyToast("当前输入框无法插入内容", true)
                }
            }
        }
    }

    // Regenerates the choices. It marks the exact preview as regenerating, reports result_exited,
    // renders, and starts a multiple-reply generation with the Regenerate cause. It stops after
    // any step that replaced the preview or ended the interaction.
    internal fun regenerateHelpReplyChoices(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val preview = splitSendPreview?.takeIf { it === expectedPreview } ?: return
        if (preview.source != SplitSendPreviewSource.HelpReply ||
            preview.mode != SplitSendPreviewMode.ReplyChoice
        ) return
        val exitedPreview = preview.copy(isRegenerating = true)
        splitSendPreview = exitedPreview
        // Reporting may run host code synchronously through the test hook, so the preview and
        // interaction are checked again afterwards.
        reportHelpReplyPreviewOutcome("result_exited", preview)
        if (splitSendPreview !== exitedPreview || !isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        renderHelpReplyIfCurrent(hostContext)
        if (splitSendPreview !== exitedPreview || !isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        startHelpReplyGeneration(
            hostContext,
            "multiple",
            HelpReplyAdoptionLifecycleReason.Regenerated,
            HelpReplyAdoptionGenerationCause.Regenerate,
        )
    }

    // Prepares an outcome report for a split-send preview now and returns an action that sends it
    // later. Returns null with no attempt id, for local attempts, or without a session.
    internal fun claimHelpReplySplitSendOutcomePublication(
        preview: SplitSendPreviewState,
    ): (() -> Unit)? {
        val attemptId = preview.attemptId?.takeIf { it.isNotBlank() } ?: return null
        val prepared = prepareHelpReplyOutcome(
            StripContent.HelpReply(
                preview.originalText,
                attemptId,
                preview.candidateIds.firstOrNull(),
                preview.candidateIndex,
            ),
        ) ?: return null
        return {
            dispatchHelpReplyOutcome(prepared)
        }
    }

    // Opens a split-send preview for a long press. It snapshots the last insert, reads 2,000
    // characters before the cursor, and builds the split plan. onComplete receives the preview
    // only if the same press still owns the gesture; every failure or lost ownership gives null.
    private fun beginHelpReplySplitSendPreview(
        hostContext: FeatureHostContext,
        gestureOwner: SplitSendGestureOwner,
        onComplete: (SplitSendPreviewState?) -> Unit,
    ) {
        if (!isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
            onComplete(null)
            return
        }
        // Snapshotted before the asynchronous read so later inserts cannot mix into this plan.
        val lastInsertedText = lastInsertedHelpReplyText
        val lastSplitSourceText = lastHelpReplySplitSourceText
        val lastCandidate = lastInsertedHelpReplyCandidate
        val admitted = featureHost.submit(
            hostContext,
            HostAction.ReadSurroundingText(2000, 0),
        ) { terminal ->
            if (!isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
                onComplete(null)
                return@submit
            }
            val surroundingText = (terminal as? CommandResult.Applied)?.payload
                as? CommandPayload.SurroundingText
            if (surroundingText == null) {
                showHelpReplyToast("当前输入框无法分句发送", true)
                onComplete(null)
                return@submit
            }
            // The plan checks the remembered insert against the text before the cursor and the
            // editor action. A null state comes with a message explaining why splitting is not
            // possible.
            val result = HelpReplySplitSendPlan.start(
                lastInsertedText,
                lastSplitSourceText,
                lastCandidate?.attemptId,
                lastCandidate?.candidateId,
                lastCandidate?.candidateIndex,
                currentEditorAction,
                surroundingText.beforeCursor,
            )
            val state = result.state
            if (state == null) {
                showHelpReplyToast(result.message ?: "无法分句发送")
                onComplete(null)
                return@submit
            }
            // Haptic feedback fires before the final ownership check, so a press that lost
            // ownership at that moment may still feel it.
            overlayContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if (!isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
                onComplete(null)
                return@submit
            }
            splitSendPreview = state
            overlayMessage = null
            renderHelpReplyIfCurrent(hostContext)
            onComplete(
                state.takeIf {
                    activeHelpReplyGestureOwner === gestureOwner &&
                        splitSendPreview === it &&
                        isCurrentHelpReplyInteraction(hostContext)
                },
            )
        }
        // A refused read shows a toast only while the press still owns the gesture, but
        // onComplete(null) always runs.
        if (!admitted && isExactHelpReplySourceGesture(hostContext, gestureOwner)) {
            showHelpReplyToast("当前输入框无法分句发送", true)
        }
        if (!admitted) {
            onComplete(null)
        }
    }

    private fun isExactHelpReplySourceGesture(
        hostContext: FeatureHostContext,
        gestureOwner: SplitSendGestureOwner,
    ): Boolean {
        return isCurrentHelpReplyInteraction(hostContext) &&
            activeHelpReplyGestureOwner === gestureOwner
    }

    // Applies the user's punctuation mode to generated text before it goes into the host.
    private fun formatGeneratedTextForInsert(text: String): String {
        return GeneratedTextPunctuationFormatter.formatFinalText(
            text,
            selectedPunctuationMode(),
        )
    }

    // Onboarding source stored by the app, trimmed; null when missing or blank.
    private fun appOwnedHelpReplySource(): String? {
        return AppPrefs.prefs(context)
            .getString("onboarding_help_reply_source", null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    // Compares trimmed text with the stored onboarding source; false when none is stored.
    private fun isOnboardingHelpReplySource(source: String): Boolean {
        val onboardingSource = appOwnedHelpReplySource() ?: return false
        return source.trim() == onboardingSource
    }

    // Reads the onboarding timestamps, template id and result text from prefs; a missing long
    // stays null.
    private fun onboardingHelpReplyExperienceState(): AndroidOnboardingHelpReplyExperienceState {
        val prefs = AppPrefs.prefs(context)
        return AndroidOnboardingHelpReplyExperienceState(
            prefs.optionalLongValue("onboarding_help_reply_copied_at"),
            prefs.optionalLongValue("onboarding_help_reply_pasted_at"),
            prefs.optionalLongValue("onboarding_help_reply_completed_at"),
            prefs.getString("onboarding_help_reply_template_id", null),
            prefs.getString("onboarding_help_reply_result_text", null),
        )
    }

    // Records the first paste of the onboarding source for the current attempt; a recorded paste
    // or a finished onboarding leaves prefs unchanged.
    private fun markOnboardingHelpReplyPastedIfNeeded() {
        if (!hasCurrentOnboardingHelpReplyAttempt()) return
        val current = onboardingHelpReplyExperienceState()
        if (current.pastedAtEpochMs != null || current.isComplete) return
        val updated = AndroidOnboardingHelpReplyExperiencePlan.markPasted(
            current,
            System.currentTimeMillis(),
        )
        // The plan sets the paste time, so the fallback 0 is not expected here.
        AppPrefs.prefs(context).edit()
            .putLong("onboarding_help_reply_pasted_at", updated.pastedAtEpochMs ?: 0L)
            .apply()
    }

    // Records completion for a current onboarding attempt that is not yet complete. It clears the
    // launch request, writes the timestamps, and stores or removes the template id and result text
    // depending on whether they are blank.
    internal fun markOnboardingHelpReplyCompletedIfNeeded(generatedReplyText: String) {
        if (!helpReplySourceIsOnboarding || !hasCurrentOnboardingHelpReplyAttempt()) return
        val current = onboardingHelpReplyExperienceState()
        if (current.isComplete) return
        val updated = AndroidOnboardingHelpReplyExperiencePlan.markReplyCompleted(
            current,
            selectedHelpReplyTemplateId,
            generatedReplyText,
            System.currentTimeMillis(),
        )
        AppPrefs.prefs(context).edit()
            .remove("onboarding_launch_help_reply")
            .remove("onboarding_launch_help_reply_requested_at")
            .putLong("onboarding_help_reply_copied_at", updated.copiedAtEpochMs ?: 0L)
            .putLong("onboarding_help_reply_pasted_at", updated.pastedAtEpochMs ?: 0L)
            .putLong("onboarding_help_reply_completed_at", updated.replyCompletedAtEpochMs ?: 0L)
            .also { prefs ->
                if (updated.lastTemplateId.isNullOrBlank()) {
                    prefs.remove("onboarding_help_reply_template_id")
                } else {
                    prefs.putString("onboarding_help_reply_template_id", updated.lastTemplateId)
                }
                if (updated.generatedReplyText.isNullOrBlank()) {
                    prefs.remove("onboarding_help_reply_result_text")
                } else {
                    prefs.putString(
                        "onboarding_help_reply_result_text",
                        updated.generatedReplyText,
                    )
                }
            }
            .apply()
    }

    // True only when both this attempt id and the stored one are non-blank and equal.
    private fun hasCurrentOnboardingHelpReplyAttempt(): Boolean {
        val current = onboardingHelpReplyAttemptId?.takeIf { it.isNotBlank() } ?: return false
        return AppPrefs.prefs(context)
            .getString("onboarding_help_reply_attempt_id", null)
            ?.takeIf { it.isNotBlank() } == current
    }

    // Returns the structured source, rebuilding it when the trimmed draft text no longer matches
    // its combined text. For example, a draft set from outside to " hi " trims to "hi"; if that
    // differs, the state is rebuilt from "hi".
    private fun currentHelpReplyTextSourceState(): HelpReplyTextSourceState {
        val legacyText = helpReplyDraftSource?.trim().orEmpty()
        if (legacyText != helpReplyTextSourceState.combinedText) {
            helpReplyTextSourceState = HelpReplyTextSourceState.fromLegacyText(legacyText)
        }
        return helpReplyTextSourceState
    }

    // Sets the structured source and mirrors it into the draft string; blank text becomes null.
    // The flag stops the draft setter from rebuilding the state just set.
    internal fun setHelpReplyTextSourceState(state: HelpReplyTextSourceState) {
        helpReplyTextSourceState = state
        isSynchronizingHelpReplyTextSource = true
        helpReplyDraftSource = state.combinedText.ifBlank { null }
        isSynchronizingHelpReplyTextSource = false
    }

    // Trimmed source cut to maxChars UTF-16 units; null when blank.
    private fun helpReplyDisplaySource(maxChars: Int): String? {
        return currentHelpReplyTextSourceState().combinedText
            .trim()
            .take(maxChars)
            .takeIf { it.isNotBlank() }
    }

    // Trimmed source cut to at most maxRunes code points, so surrogate pairs are never split.
    private fun helpReplySourceText(maxRunes: Int): String {
        val source = currentHelpReplyTextSourceState().combinedText.trim()
        return source.takeAtMostUnicodeCodePoints(maxRunes)
    }


    // For example, "a😀b" with a maximum of 2 gives "a😀", which is three UTF-16 units. Zero, a
    // negative maximum or an empty string gives "".
    private fun String.takeAtMostUnicodeCodePoints(maxCodePoints: Int): String {
        if (maxCodePoints <= 0 || isEmpty()) {
            return ""
        }
        if (codePointCount(0, length) <= maxCodePoints) {
            return this
        }
        return substring(0, offsetByCodePoints(0, maxCodePoints))
    }

    // A context is current when non-null, current for the host, and the overlay is in help-reply
    // mode.
    internal fun isCurrentHelpReplyInteraction(hostContext: FeatureHostContext?): Boolean {
        return hostContext != null && featureHost.isCurrent(hostContext) && isHelpReplyMode()
    }

    // The host re-renders the whole overlay content, and only for a current context.
    internal fun renderHelpReplyIfCurrent(hostContext: FeatureHostContext?) {
        if (isCurrentHelpReplyInteraction(hostContext)) {
            renderOverlayContent()
        }
    }

    // Re-renders only if something was rendered and that context is still current.
    internal fun renderMountedHelpReply() {
        val renderedHostContext = this.renderedHostContext ?: return
        renderHelpReplyIfCurrent(renderedHostContext)
    }

    // The action runs only if the interaction that built the view is still current when the tap
    // lands.
    private fun View.setHelpReplyInteractionClickListener(
        hostContext: FeatureHostContext,
        action: (FeatureHostContext) -> Unit,
    ) {
        setOnClickListener {
            if (isCurrentHelpReplyInteraction(hostContext)) {
                action(hostContext)
            }
        }
    }

    // Always consumes the long press, even when stale, so the view's click does not fire
    // afterwards.
    private fun View.setHelpReplyInteractionLongClickListener(
        hostContext: FeatureHostContext,
        action: (FeatureHostContext) -> Unit,
    ) {
        setOnLongClickListener {
            if (isCurrentHelpReplyInteraction(hostContext)) {
                action(hostContext)
            }
            true
        }
    }

    // Pastes clipboard text as the source and re-checks after reading the clipboard. An empty
    // clipboard gives a toast, and a successful paste clears the dismissed clipboard version.
    private fun pasteHelpReplySource(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        val snapshot = clipboardTextSnapshot()
        if (!isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        if (snapshot == null) {
            showHelpReplyToast("剪贴板没有文字")
            return
        }
        if (applyHelpReplySource(snapshot.text, true, snapshot.version)) {
            dismissedHelpReplyClipboardVersion = null
        }
    }

    // Clears the text source and every onboarding and reply state tied to it. The newest clipboard
    // version in the items is remembered as dismissed, and nothing happens while generating or
    // when the source is already empty.
    private fun clearHelpReplyTextSource(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext) || isHelpReplyGenerating()) {
            return
        }
        val state = currentHelpReplyTextSourceState()
        if (state.isEmpty) {
            return
        }
        // Remember the newest clipboard version so the cleared text is not re-imported automatically.
        state.items.asReversed().firstNotNullOfOrNull { it.clipboardVersion }?.let {
            dismissedHelpReplyClipboardVersion = it
        }
        setHelpReplyTextSourceState(HelpReplyTextSourceState())
        helpReplySourceIsOnboarding = false
        onboardingHelpReplyAttemptId = null
        helpReplyOnboardingSpotlightDismissed = false
        overlayCandidates = emptyList()
        overlayMessage = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        renderHelpReplyIfCurrent(hostContext)
    }

    // Opens the photo picker for the remaining slots, up to 3 images in total; for example, 1
    // selected image asks for 2. The request is stored first and confirmed by reading it back, and
    // a failed launch clears it and shows a toast.
    private fun openHelpReplyImagePicker(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext) || isHelpReplyGenerating()) {
            return
        }
        val state = helpReplyImageSourceController.selection()
        val remainingCount = (3 - state.images.size).coerceAtLeast(0)
        if (remainingCount == 0) {
            showHelpReplyToast("最多添加 3 张图片")
            return
        }
        val request = OpeningPickerRequest(
            UUID.randomUUID().toString(),
            "help_reply_ime",
            state.sourceRevision,
            remainingCount,
        )
        val store = OpeningPickerResultStore(context)
        store.beginRequest(request)
        // Reading the request back confirms it is the one stored, so a racing request does not
        // start a second picker.
        if (!isCurrentHelpReplyInteraction(hostContext) || store.loadRequest() != request) {
            return
        }
        runCatching {
            context.startActivity(
                Intent(context, PhotoPickerProxyActivity::class.java)
                    .putExtra("ai.prileno.keyboard.extra.PHOTO_PICKER_REQUEST_ID", request.requestId)
                    .putExtra("ai.prileno.keyboard.extra.PHOTO_PICKER_REQUEST_OWNER", request.owner)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION,
                    ),
            )
        }.onFailure {
            store.clearRequestIfCurrent(request)
            showHelpReplyToast("无法打开相册", true)
        }
    }

    // Collects a picker return marker and a pending result for this owner, returning null when
    // neither exists. A marker counts as fresh if it has no time or is at most 300000 ms old.
    internal fun prepareHelpReplyPickerReturn(clearReturnRequest: Boolean): PreparedHelpReplyPickerReturn? {
        val store = OpeningPickerResultStore(context)
        // Return markers older than five minutes are ignored.
        val marker = store.loadReturnRequest("help_reply_ime")?.takeUnless {
            it.requestedAtMs > 0L && System.currentTimeMillis() - it.requestedAtMs > 300000L
        }
        val pendingResult = store.peekPendingResult("help_reply_ime")
        if (marker == null && pendingResult == null) {
            return null
        }
        return PreparedHelpReplyPickerReturn(marker, pendingResult, clearReturnRequest)
    }

    // Applies a picker return. It requires help-reply mode and that the store still holds the same
    // marker and result. The result is consumed, and its images replace the text source only if
    // the selection revision is unchanged; otherwise a toast asks to add them again. Returns true
    // even in that case, and shows the keyboard.
    internal fun applyPreparedHelpReplyPickerReturn(prepared: PreparedHelpReplyPickerReturn): Boolean {
        if (!isHelpReplyMode()) {
            return false
        }
        val store = OpeningPickerResultStore(context)
        if (store.loadReturnRequest("help_reply_ime") != prepared.returnMarker ||
            store.peekPendingResult("help_reply_ime") != prepared.pendingResult
        ) {
            return false
        }
        val pendingResult = prepared.pendingResult
        if (pendingResult != null) {
            // Consuming and comparing ensures one result is applied only once.
            val result = store.consumePendingResult("help_reply_ime")
            if (result == null || result != pendingResult) {
                return false
            }
            if (helpReplyImageSourceController.selection().sourceRevision != result.baseRevision) {
                showHelpReplyToast("图片选择已变化，请重新添加", true)
            } else {
                setHelpReplyTextSourceState(HelpReplyTextSourceState())
                helpReplySourceIsOnboarding = false
                onboardingHelpReplyAttemptId = null
                // URIs are capped to the slots that were free when the picker opened.
                helpReplyImageSourceController.importUris(
                    result.uris.take(result.remainingCount.coerceAtLeast(0)),
                    HelpReplyImageOrigin.PhotoPicker,
                )
            }
        }
        if (prepared.clearReturnRequest) {
            prepared.returnMarker?.let { store.clearReturnRequest(it.owner, it.requestId) }
        }
        // Errors while showing the keyboard are ignored.
        runCatching { requestShowSelf() }
        return true
    }

    // Imports clipboard text when in help-reply mode, not generating and with no images. A version
    // the user dismissed is skipped.
    private fun autoUpdateHelpReplySourceFromClipboard(render: Boolean = true) {
        if (!isHelpReplyMode() || isHelpReplyGenerating() ||
            helpReplyImageSourceController.selection().images.isNotEmpty()
        ) {
            return
        }
        val snapshot = clipboardTextSnapshot() ?: return
        if (snapshot.version != dismissedHelpReplyClipboardVersion &&
            applyHelpReplySource(snapshot.text, render, snapshot.version)
        ) {
            dismissedHelpReplyClipboardVersion = null
        }
    }

    // Applies new source text through the paste policy. A blank or refused mutation returns false.
    // Acceptance clears images, sets the text, decides onboarding, and resets reply and split-send
    // state, optionally rendering.
    private fun applyHelpReplySource(source: String, render: Boolean, clipboardVersion: String? = null): Boolean {
        val text = source.trim()
        if (text.isBlank()) {
            return false
        }
        val mutation = HelpReplyTextSourcePolicy.apply(
            currentHelpReplyTextSourceState(),
            text,
            helpReplyPasteMode,
            isOnboardingHelpReplySource(text),
            clipboardVersion,
        )
        if (!mutation.accepted) {
            return false
        }
        if (helpReplyImageSourceController.selection().images.isNotEmpty()) {
            helpReplyImageSourceController.clear()
        }
        setHelpReplyTextSourceState(mutation.nextState)
        // The source counts as onboarding only if it is a single item equal to the stored
        // onboarding text, so appending to it ends onboarding.
        val isOnboarding = isOnboardingHelpReplySource(text) &&
            mutation.nextState.items.size == 1 &&
            mutation.nextState.items.single().text == text
        helpReplySourceIsOnboarding = isOnboarding
        if (!isOnboarding) {
            onboardingHelpReplyAttemptId = null
        }
        helpReplyOnboardingSpotlightDismissed = false
        if (isOnboarding) {
            markOnboardingHelpReplyPastedIfNeeded()
        }
        overlayCandidates = emptyList()
        overlayMessage = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        if (render) {
            renderMountedHelpReply()
        }
        return true
    }

    // Reads plain text from the clipboard. Image clips and clips whose items carry a URI or intent
    // data are ignored. The version is timestamp, item count and text hash; for example, below API
    // 31 a one-item clip gives "0:1:" plus the SHA-256 of the text.
    private fun clipboardTextSnapshot(): HelpReplyClipboardTextSnapshot? {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return null
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) {
            return null
        }
        if (clip.description.hasMimeType("image/*")) {
            return null
        }
        // Clips carrying URIs or intent data are not treated as plain text.
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index) ?: continue
            if (item.uri != null) {
                return null
            }
            if (item.intent?.data != null) {
                return null
            }
        }
        val text = clip.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?.trim()
            ?.takeUnless { it.isBlank() }
            ?: return null
        val timestamp = if (Build.VERSION.SDK_INT >= 31) clip.description.timestamp else 0L
        return HelpReplyClipboardTextSnapshot(text, "$timestamp:${clip.itemCount}:${sha256(text)}")
    }

    // Registers or removes the single listener instance, doing nothing if it is already in the
    // wanted state; without a clipboard service it returns.
    private fun setHelpReplyClipboardListenerEnabled(enabled: Boolean) {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        if (enabled && !helpReplyClipboardListenerRegistered) {
            clipboard.addPrimaryClipChangedListener(helpReplyClipboardListener)
            helpReplyClipboardListenerRegistered = true
            return
        }
        if (!enabled && helpReplyClipboardListenerRegistered) {
            clipboard.removePrimaryClipChangedListener(helpReplyClipboardListener)
            helpReplyClipboardListenerRegistered = false
        }
    }

    private fun isHelpReplyGenerating(): Boolean {
        return helpReplyUiState.isGenerating
    }

    // Returns the selected id only if one of these templates has it.
    private fun resolvedHelpReplyTemplateId(templates: List<TemplateChoice>): String? {
        val selectedHelpReplyTemplateId = this.selectedHelpReplyTemplateId ?: return null
        return selectedHelpReplyTemplateId.takeIf { selected -> templates.any { it.id == selected } }
    }

    // Entry refresh uses the same path as any other refresh.
    private fun refreshHelpReplyTemplatesOnEntry() {
        refreshHelpReplyTemplates()
    }

    // Fetches templates on the worker for the current user and backend. It skips while an upgrade
    // is required or logged out. A result is saved only if valid and still for the same scope and
    // epoch, and the save re-checks both. The main thread then publishes if the epoch held. Errors
    // are swallowed.
    private fun refreshHelpReplyTemplates() {
        if (imeUpgradeRequired != null) {
            return
        }
        val session = sessionOrNull() ?: return
        val requestScope = helpReplyTemplateCacheScope(session, backendEnvironment())
        val requestSequence = helpReplyTemplateRefreshSequence.advance()
        worker.execute {
            val refreshed = runCatching {
                val apiSession = resolveSessionForApi() ?: return@execute
                val snapshot = helpReplyTemplateFetcherForTest?.invoke(apiSession)
                    ?: apiClient().templates(apiSession)
                if (!snapshot.isValid() ||
                    currentHelpReplyTemplateCacheScope() != requestScope ||
                    !helpReplyTemplateRefreshSequence.isCurrent(requestSequence)
                ) {
                    return@execute
                }
                // The guard runs inside the save, so a scope or epoch change between the check
                // above and the write still rejects it.
                val result = helpReplyTemplateSnapshotStore().save(requestScope, snapshot) {
                    currentHelpReplyTemplateCacheScope() == requestScope &&
                        helpReplyTemplateRefreshSequence.isCurrent(requestSequence)
                }
                if (result is HelpReplyTemplateSnapshotSaveResult.Rejected) {
                    return@execute
                }
                snapshot
            }.getOrNull()
            if (refreshed != null && helpReplyTemplateRefreshSequence.isCurrent(requestSequence)) {
                mainHandler.post {
                    if (!helpReplyTemplateRefreshSequence.isCurrent(requestSequence)) {
                        return@post
                    }
                    publishStoredHelpReplyTemplatePresentationIfNeeded()
                }
            }
        }
    }

    // Tracks a held template button, so a template refresh does not re-render under the finger.
    // Release or cancel of that same press flushes any deferred refresh on the next turn.
    private fun handleHelpReplyTemplatePress(hostContext: FeatureHostContext, action: Int) {
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                if (isCurrentHelpReplyInteraction(hostContext) && !isHelpReplyGenerating()) {
                    activeHelpReplyTemplatePressContext = hostContext
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (activeHelpReplyTemplatePressContext != hostContext) return
                activeHelpReplyTemplatePressContext = null
                if (helpReplyTemplateRefreshRenderPending) {
                    mainHandler.post {
                        publishStoredHelpReplyTemplatePresentationIfNeeded()
                    }
                }
            }
            else -> Unit
        }
    }

    // Publishes stored templates. While a template is held and the list changed, it only marks the
    // render as pending. Otherwise it drops a selection no longer stored and re-renders only if
    // the stored list differs from the rendered one.
    private fun publishStoredHelpReplyTemplatePresentationIfNeeded() {
        if (!isHelpReplyMode() || isHelpReplyGenerating()) return
        val stored = storedHelpReplyTemplatePresentationSnapshot()
        val renderedUnchanged = stored == renderedHelpReplyTemplatePresentation
        if (!renderedUnchanged && activeHelpReplyTemplatePressContext != null) {
            helpReplyTemplateRefreshRenderPending = true
            return
        }
        // Drop a selection whose template is no longer stored.
        val storedTemplateIds = stored.templates.mapTo(mutableSetOf()) { it.id }
        if (selectedHelpReplyTemplateId != null && selectedHelpReplyTemplateId !in storedTemplateIds) {
            selectedHelpReplyTemplateId = null
        }
        helpReplyTemplateRefreshRenderPending = false
        if (!renderedUnchanged) {
            renderMountedHelpReply()
        }
    }

    // Selects a template and starts a generation with the given reply-count mode. It needs a
    // session and, for multiple, a template that supports it. A template no longer in the store
    // shows the empty-state message instead of generating.
    private fun selectHelpReplyTemplate(
        template: TemplateChoice,
        replyCountMode: String = "single",
        hostContext: FeatureHostContext,
    ) {
        if (!isCurrentHelpReplyInteraction(hostContext) || isHelpReplyGenerating()) return
        val session = sessionOrNull()
        if (session == null) {
            showHelpReplyToast("请先在 App 登录。", error = true)
            return
        }
        if (replyCountMode == "multiple" && !template.supportsMultipleReplyChoice()) {
            showHelpReplyToast("这个模板还没配置多条回复", error = true)
            return
        }
        // Read before the state reset, which renders nothing itself, and checked again below in
        // case the interaction changed.
        val wasStored = storedTemplates().any { it.id == template.id }
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        selectedHelpReplyTemplateId = template.id
        overlayCandidates = emptyList()
        overlayMessage = null
        helpReplyUiState = HelpReplyGenerationUiState()
        helpReplyStreamingState = null
        clearLastInsertedHelpReplySplitSendContext()
        if (wasStored) {
            startHelpReplyGeneration(
                hostContext,
                replyCountMode = replyCountMode
            )
        } else {
            showHelpReplyToast(storedTemplateEmptyPresentation().generationMessage, error = true)
        }
    }

    // Deletes one grapheme in the host. A frozen preview is retired first, as an edit. An applied
    // delete dismisses the spotlight and resets reply state, and a refused submission shows a
    // toast.
    internal fun deleteHelpReplyHostCharacter(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        retireFrozenHelpReplyPreviewBeforeHostAction(HelpReplyAdoptionPreviewAction.Edit)
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val accepted = featureHost.submit(
            context = hostContext,
            action = HostAction.DeleteBackwardGrapheme(),
            terminal = { result ->
                if (isCurrentHelpReplyInteraction(hostContext)) {
                    if (result is CommandResult.Applied) {
                        helpReplyOnboardingSpotlightDismissed = true
                        overlayCandidates = emptyList()
                        overlayMessage = null
                        helpReplyUiState = HelpReplyGenerationUiState()
                        helpReplyStreamingState = null
                        clearLastInsertedHelpReplySplitSendContext()
                        renderHelpReplyIfCurrent(hostContext)
                    }
                }
            }
        )
        if (!accepted && isCurrentHelpReplyInteraction(hostContext)) {
            showHelpReplyToast("当前输入框无法删除，请重试", error = true)
        }
    }

    // Clears the host input after retiring a frozen preview as a clear. Every terminal result and
    // a refused submission are logged; failures show a toast, and success resets reply state.
    internal fun clearHelpReplyHostInput(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        retireFrozenHelpReplyPreviewBeforeHostAction(HelpReplyAdoptionPreviewAction.Clear)
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        val accepted = featureHost.submit(
            context = hostContext,
            action = HostAction.ClearAll,
            terminal = { result ->
                if (isCurrentHelpReplyInteraction(hostContext)) {
                    recordHelpReplyHostClearTerminal(result)
                    if (result !is CommandResult.Applied) {
                        showHelpReplyToast("当前输入框无法清空，请重试", error = true)
                    } else {
                        helpReplyOnboardingSpotlightDismissed = true
                        overlayCandidates = emptyList()
                        overlayMessage = null
                        helpReplyUiState = HelpReplyGenerationUiState()
                        helpReplyStreamingState = null
                        clearLastInsertedHelpReplySplitSendContext()
                        renderHelpReplyIfCurrent(hostContext)
                    }
                }
            }
        )
        if (!accepted && isCurrentHelpReplyInteraction(hostContext)) {
            recordHelpReplyHostClearTerminal(CommandResult.Rejected)
            showHelpReplyToast("当前输入框无法清空，请重试", error = true)
        }
    }

    // Logs the clear result: applied as info, any other result as a warning.
    private fun recordHelpReplyHostClearTerminal(result: CommandResult) {
        val terminal = when (result) {
            is CommandResult.Applied -> "applied"
            CommandResult.LiteralFallbackApplied -> "literal_fallback"
            CommandResult.Rejected -> "rejected"
            CommandResult.SessionRetired -> "session_retired"
            CommandResult.StaleSession -> "stale_session"
        }
        val attributes = mapOf(
            "outcome" to AndroidDiagnosticValue.Text(terminal),
        )
        if (result is CommandResult.Applied) {
            AndroidDiagnosticLogger.info(
                role = AndroidDiagnosticProcessRole.Ime,
                category = "ime.help_reply",
                eventName = "clear_host_input_terminal",
                metadata = attributes,
                logcatTag = "HelpReplyOverlay",
            )
        } else {
            AndroidDiagnosticLogger.warning(
                role = AndroidDiagnosticProcessRole.Ime,
                category = "ime.help_reply",
                eventName = "clear_host_input_terminal",
                metadata = attributes,
                logcatTag = "HelpReplyOverlay",
            )
        }
    }

    // Sends the host's return action. The submission and its result are checked against the
    // action's epoch token; success re-renders and failure shows a toast.
    private fun performHelpReplyDirectSend(
        hostContext: FeatureHostContext,
        actionSequence: AtomicGenerationEpoch.Token,
    ) {
        // Both the submission and its result are checked against the original action ticket.
        if (!isCurrentHelpReplyInteraction(hostContext) ||
            !helpReplySequence.isCurrent(actionSequence)) return
        val accepted = featureHost.submit(
            context = hostContext,
            action = HostAction.Return,
            terminal = { result ->
                if (isCurrentHelpReplyInteraction(hostContext) &&
                    helpReplySequence.isCurrent(actionSequence)) {
                    if (result is CommandResult.Applied) {
                        renderHelpReplyIfCurrent(hostContext)
                    } else {
                        showHelpReplyToast("当前输入框无法发送，请重试", error = true)
                    }
                }
            }
        )
        if (!accepted && isCurrentHelpReplyInteraction(hostContext)) {
            showHelpReplyToast("当前输入框无法发送，请重试", error = true)
        }
    }

    // The token is read after the frozen-preview retirement, so the new epoch it claims does not
    // make this send stale.
    private fun sendHelpReplyCandidateOrGenerate(hostContext: FeatureHostContext) {
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        retireFrozenHelpReplyPreviewBeforeHostAction(HelpReplyAdoptionPreviewAction.Send)
        if (!isCurrentHelpReplyInteraction(hostContext)) return
        performHelpReplyDirectSend(hostContext, helpReplySequence.current())
    }

    // Prepares the onboarding launch entry from prefs, returning null when no launch was
    // requested. The decision is computed now and checked again when the entry is applied.
    internal fun prepareOnboardingHelpReplyLaunch(): PreparedOnboardingHelpReplyEntry? {
        val snapshot = onboardingHelpReplyLaunchSnapshot()
        if (!snapshot.launchRequested) return null
        val decision = AndroidOnboardingHelpReplyLaunchPlan.consume(
            launchRequested = snapshot.launchRequested,
            sourceText = snapshot.sourceText,
            requestAttemptId = snapshot.requestAttemptId,
            requestedAtEpochMs = snapshot.requestedAtEpochMs,
            nowEpochMs = System.currentTimeMillis(),
            experienceState = snapshot.experienceState,
        )
        return PreparedOnboardingHelpReplyEntry(
            owner = onboardingEntryPreparationOwner,
            source = OnboardingHelpReplyEntrySource.Launch(snapshot, decision),
            shouldOpenHelpReply = decision.shouldOpenHelpReply,
        )
    }

    // Prepares an onboarding entry for the current editor; it is returned only when the editor
    // snapshot qualifies, and it always asks to open help reply.
    internal fun prepareOnboardingHelpReplyForCurrentEditor(): PreparedOnboardingHelpReplyEntry? {
        val snapshot = onboardingHelpReplyEditorSnapshot()
        if (!acceptsOnboardingHelpReplyEditorSnapshot(snapshot)) return null
        return PreparedOnboardingHelpReplyEntry(
            owner = onboardingEntryPreparationOwner,
            source = OnboardingHelpReplyEntrySource.CurrentEditor(snapshot),
            shouldOpenHelpReply = true,
        )
    }

    internal fun applyPreparedOnboardingHelpReplyEntry(
        prepared: PreparedOnboardingHelpReplyEntry,
    ): Boolean = applyPreparedOnboardingHelpReplyEntry(prepared, requireAppliedHelpReplySurface = true)

    internal fun applyPreparedOnboardingHelpReplyEntryWithoutSurfaceForTesting(
        prepared: PreparedOnboardingHelpReplyEntry,
    ): Boolean = applyPreparedOnboardingHelpReplyEntry(prepared, requireAppliedHelpReplySurface = false)

    // Applies a prepared entry only if this controller made it and, when required, help-reply mode
    // is open for an entry that wants it. Launch entries re-read prefs and apply only when
    // snapshot and decision match. Editor entries re-check the snapshot and then set the attempt
    // id and seed flag.
    private fun applyPreparedOnboardingHelpReplyEntry(
        prepared: PreparedOnboardingHelpReplyEntry,
        requireAppliedHelpReplySurface: Boolean,
    ): Boolean {
        if (prepared.owner !== onboardingEntryPreparationOwner ||
            (requireAppliedHelpReplySurface && prepared.shouldOpenHelpReply && !isHelpReplyMode())) {
            return false
        }
        when (val source = prepared.source) {
            is OnboardingHelpReplyEntrySource.Launch -> {
                val snapshot = onboardingHelpReplyLaunchSnapshot()
                if (snapshot != source.snapshot) return false
                // Re-read the launch state; a changed snapshot or decision invalidates
                // the prepared entry.
                val decision = AndroidOnboardingHelpReplyLaunchPlan.consume(
                    launchRequested = snapshot.launchRequested,
                    sourceText = snapshot.sourceText,
                    requestAttemptId = snapshot.requestAttemptId,
                    requestedAtEpochMs = snapshot.requestedAtEpochMs,
                    nowEpochMs = System.currentTimeMillis(),
                    experienceState = snapshot.experienceState,
                )
                if (decision != source.decision) return false
                applyOnboardingHelpReplyLaunchDecision(snapshot, decision)
            }
            is OnboardingHelpReplyEntrySource.CurrentEditor -> {
                val snapshot = onboardingHelpReplyEditorSnapshot()
                if (snapshot != source.snapshot ||
                    !acceptsOnboardingHelpReplyEditorSnapshot(snapshot)) {
                    return false
                }
                // The seed flag is consumed by the next onEnter.
                onboardingHelpReplyAttemptId = snapshot.requestAttemptId
                seedOnboardingHelpReplySource = !snapshot.sourceText.isNullOrBlank()
            }
        }
        return true
    }

    // Captures the launch flag, source, attempt id, request time and experience state in one
    // value, so apply can compare by equality.
    private fun onboardingHelpReplyLaunchSnapshot(): OnboardingHelpReplyLaunchSnapshot =
        AppPrefs.prefs(context).run {
            OnboardingHelpReplyLaunchSnapshot(
                launchRequested = getBoolean("onboarding_launch_help_reply", false),
                sourceText = appOwnedHelpReplySource(),
                requestAttemptId = getString("onboarding_help_reply_attempt_id", null),
                requestedAtEpochMs = optionalLongValue("onboarding_launch_help_reply_requested_at"),
                experienceState = onboardingHelpReplyExperienceState(),
            )
        }

    // Captures the host package, private IME options and onboarding prefs for the current editor.
    private fun onboardingHelpReplyEditorSnapshot(): OnboardingHelpReplyEditorSnapshot =
        AppPrefs.prefs(context).let { prefs ->
            OnboardingHelpReplyEditorSnapshot(
                hostPackageName = hostPackageName,
                privateImeOptions = currentPrivateImeOptions,
                onboardingCompleted = prefs.getBoolean("onboarding_completed", false),
                sourceText = appOwnedHelpReplySource(),
                requestAttemptId = prefs.getString("onboarding_help_reply_attempt_id", null),
                experienceState = onboardingHelpReplyExperienceState(),
            )
        }

    // The editor qualifies only in this app's own package with the onboarding IME option, before
    // onboarding completes, after the reply was copied but not completed, and with a source and
    // attempt id present.
    private fun acceptsOnboardingHelpReplyEditorSnapshot(snapshot: OnboardingHelpReplyEditorSnapshot): Boolean {
        return snapshot.hostPackageName == context.packageName &&
            snapshot.privateImeOptions == "ai.prileno.keyboard.ONBOARDING_HELP_REPLY" &&
            !snapshot.onboardingCompleted &&
            snapshot.experienceState.copiedAtEpochMs != null &&
            snapshot.experienceState.replyCompletedAtEpochMs == null &&
            !snapshot.sourceText.isNullOrBlank() &&
            !snapshot.requestAttemptId.isNullOrBlank()
    }

    // Clears the launch flag when the decision says so. A clear without opening also removes the
    // attempt id. When opening, the attempt id and seed flag are set from the snapshot and
    // decision.
    private fun applyOnboardingHelpReplyLaunchDecision(
        snapshot: OnboardingHelpReplyLaunchSnapshot,
        decision: AndroidOnboardingHelpReplyLaunchDecision,
    ) {
        val preferences = AppPrefs.prefs(context)
        if (decision.shouldClearLaunchFlag) {
            val editor = preferences.edit()
                .remove("onboarding_launch_help_reply")
                .remove("onboarding_launch_help_reply_requested_at")
            if (!decision.shouldOpenHelpReply) {
                editor.remove("onboarding_help_reply_attempt_id")
                onboardingHelpReplyAttemptId = null
                seedOnboardingHelpReplySource = false
            }
            editor.apply()
        }
        if (decision.shouldOpenHelpReply) {
            onboardingHelpReplyAttemptId = snapshot.requestAttemptId
            seedOnboardingHelpReplySource = decision.shouldSeedSource
        }
    }

    private fun helpReplyTemplatesForOverlay(): List<TemplateChoice> = storedTemplates()

    // Info toasts change colour with the palette, while error toasts keep a single colour.
    private fun helpReplyToastBackground(style: HelpReplyToastStyle): GradientDrawable {
        return GradientDrawable().apply {
            setColor(when (style) {
                HelpReplyToastStyle.Info -> if (uiColors.isDark) 0xebf4f7fb.toInt() else 0xe61d2733.toInt()
                HelpReplyToastStyle.Error -> 0xe6c0392b.toInt()
            })
            cornerRadius = this@HelpReplyOverlayController.dp(12).toFloat()
        }
    }

    // Pressable source background; the stroke shows only when a source exists.
    private fun helpReplySourceBackground(hasSource: Boolean): StateListDrawable {
        val strokeColor = helpReplySourceStrokeColor(hasSource)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(uiColors.KEY_PRESSED)
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
                setStroke(this@HelpReplyOverlayController.dp(helpReplySourceStrokeWidthDp(hasSource)), strokeColor)
            })
            addState(intArrayOf(), GradientDrawable().apply {
                setColor(if (hasSource) uiColors.KEY else if (uiColors.isDark) uiColors.KEYBOARD_CARD else 0xe8ffffff.toInt())
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
                setStroke(this@HelpReplyOverlayController.dp(helpReplySourceStrokeWidthDp(hasSource)), strokeColor)
            })
        }
    }

    // Non-pressable variant of the source background.
    private fun helpReplyPassiveSourceBackground(hasSource: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            setColor(if (hasSource) uiColors.KEY else if (uiColors.isDark) uiColors.KEYBOARD_CARD else 0xe8ffffff.toInt())
            cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
            setStroke(this@HelpReplyOverlayController.dp(helpReplySourceStrokeWidthDp(hasSource)), helpReplySourceStrokeColor(hasSource))
        }
    }

    private fun helpReplySourceStrokeColor(hasSource: Boolean): Int =
        if (hasSource) 0xff4b93ff.toInt() else uiColors.TRANSPARENT

    // Template key background: accent fill when selected, key fill otherwise, and pressed fill
    // while held.
    private fun helpReplyTemplateBackground(selected: Boolean): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(uiColors.KEY_PRESSED)
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
            })
            addState(intArrayOf(), GradientDrawable().apply {
                setColor(if (selected) uiColors.ACCENT_SOFT else uiColors.KEY)
                cornerRadius = this@HelpReplyOverlayController.dp(5).toFloat()
            })
        }
    }

    // Builds a direct-send outcome report. It returns null without an attempt id, for a local
    // attempt, or without a session. The payload carries the text's length and hash.
    private fun prepareHelpReplyOutcome(candidate: StripContent.HelpReply): PreparedHelpReplyOutcome? {
        val attemptId = candidate.attemptId ?: return null

        if (LocalHelpReplyAttemptIdentity.isLocalAttemptId(attemptId)) return null
        val session = sessionOrNull() ?: return null
        val payload = HelpReplyOutcomePayload(
            clientOutcome = "direct_sent",
            clientOutcomeEventId = "android-outcome-" + UUID.randomUUID().toString(),
            candidateId = candidate.candidateId,
            candidateIndex = candidate.candidateIndex,
            generatedTextLength = candidate.text.length,
            generatedTextHash = sha256(candidate.text),
            clientContext = AndroidClientContext(
                distributionChannel = AppBuildConfig.distributionChannel,
                appVersion = packageVersionName(),
                appBuild = packageVersionCode(),
                osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                hostPackage = hostPackageName,
                backendEnvironment = backendEnvironment().name,
            ),
        )
        return PreparedHelpReplyOutcome(session, attemptId, payload)
    }

    // The test reporter runs synchronously. Otherwise the report is sent on the worker, and its
    // failure is ignored.
    private fun dispatchHelpReplyOutcome(prepared: PreparedHelpReplyOutcome) {
        helpReplyOutcomeReporterForTest?.let {
            it(prepared.session, prepared.attemptId, prepared.payload)
            return
        }
        worker.execute {
            runCatching { apiClient().reportHelpReplyOutcome(prepared.session, prepared.attemptId, prepared.payload) }
        }
    }

    // Reports a direct-send outcome when one can be prepared.
    internal fun reportHelpReplyOutcome(candidate: StripContent.HelpReply) {
        prepareHelpReplyOutcome(candidate)?.let(::dispatchHelpReplyOutcome)
    }

    // Same as the split-send claim, but for a preview outcome. The text is the preview segments
    // joined by newlines, with no candidate fields.
    internal fun claimHelpReplyPreviewOutcomePublication(
        clientOutcome: String,
        preview: SplitSendPreviewState,
    ): (() -> Unit)? {
        val attemptId = preview.attemptId?.takeIf { it.isNotBlank() } ?: return null

        if (LocalHelpReplyAttemptIdentity.isLocalAttemptId(attemptId)) {
            return null
        }
        val session = sessionOrNull() ?: return null
        val replyText = preview.segments.joinToString("\n")
        val payload = HelpReplyOutcomePayload(
            clientOutcome = clientOutcome,
            clientOutcomeEventId = "android-outcome-" + UUID.randomUUID().toString(),
            candidateId = null,
            candidateIndex = null,
            generatedTextLength = replyText.length,
            generatedTextHash = sha256(replyText),
            clientContext = AndroidClientContext(
                distributionChannel = AppBuildConfig.distributionChannel,
                appVersion = packageVersionName(),
                appBuild = packageVersionCode(),
                osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                hostPackage = hostPackageName,
                backendEnvironment = backendEnvironment().name,
            ),
        )
        val prepared = PreparedHelpReplyOutcome(session, attemptId, payload)
        return { dispatchHelpReplyOutcome(prepared) }
    }

    // Prepares and sends a preview outcome at once.
    internal fun reportHelpReplyPreviewOutcome(clientOutcome: String, preview: SplitSendPreviewState) {
        claimHelpReplyPreviewOutcomePublication(clientOutcome, preview)?.invoke()
    }

    // Opens the reply socket. A test starter that returns a socket takes over; otherwise a client
    // for the environment's base URL starts the stream, with a diagnostic observer and the upgrade
    // callback.
    @Throws(MalformedURLException::class)
    private fun startHelpReplyWebSocket(
        session: AuthSession,
        startFrame: HelpReplyStartFrame,
        listener: HelpReplyStreamListener,
        onUpgradeRequired: (ApiError.UpgradeRequired) -> Unit,
    ): WebSocket {
        val test = helpReplyWebSocketStarterForTest
        val testWebSocket = test?.invoke(session, startFrame, listener)
        if (testWebSocket != null) return testWebSocket
        val diagnosticObserver = AndroidWebSocketDiagnosticObserver(AndroidDiagnosticProcessRole.Ime)
        return HelpReplyWebSocketClient(
            baseUrl = backendEnvironment().defaultBaseUrl,
            clientBuildMetadata = clientBuildMetadata,
            onUpgradeRequired = onUpgradeRequired,
            diagnosticObserver = diagnosticObserver,
        ).start(session, startFrame, listener)
    }

    // Handled on the main thread; only a request that still owns the terminal retires it with the upgrade action.
    private fun guardedHelpReplyUpgradeCallback(
        requestSequence: AtomicGenerationEpoch.Token,
        hostContext: FeatureHostContext,
        requestSocket: () -> WebSocket?,
        requestAuthority: () -> HelpReplyGenerationAuthority,
    ): (ApiError.UpgradeRequired) -> Unit = { error ->
        mainHandler.post {
            // Upgrade retirement runs only for a request that still holds the terminal. Otherwise
            // only the authority it still holds is retired, and a claim that can no longer retire
            // falls back to the stale path.
            val terminal = claimHelpReplyTerminal(
                requestSequence,
                hostContext,
                requestSocket(),
            )
            if (terminal == null) {
                retireExactStaleHelpReplyGeneration(requestAuthority())
            } else if (!retireClaimedHelpReplyTerminal(terminal, publishRetirement = GuardedHelpReplyUpgradeAction(this, error))) {
                retireExactStaleHelpReplyGeneration(
                    terminal.authority,
                    terminal.terminalSequence,
                )
            }
        }
    }

    // Cached templates for the current user and backend; null when logged out.
    private fun storedTemplateSnapshot(): CachedHelpReplyTemplateSnapshot? {
        val scope = currentHelpReplyTemplateCacheScope() ?: return null
        return helpReplyTemplateSnapshotStore().load(scope)
    }

    // Templates and the empty-state presentation from one snapshot read, compared later for
    // re-rendering.
    private fun storedHelpReplyTemplatePresentationSnapshot(): HelpReplyTemplatePresentationSnapshot {
        val snapshot = storedTemplateSnapshot()
        return HelpReplyTemplatePresentationSnapshot(
            templates = (snapshot?.items ?: emptyList()).map(::toTemplateChoice),
            emptyPresentation = HelpReplyTemplateEmptyStatePlan.presentation(snapshot?.emptyReason),
        )
    }

    private fun storedTemplateEmptyPresentation(): HelpReplyTemplateEmptyPresentation =
        HelpReplyTemplateEmptyStatePlan.presentation(storedTemplateSnapshot()?.emptyReason)

    // Logged out shows the login message, whatever the cache holds.
    private fun helpReplyTemplateEmptyPresentation(): HelpReplyTemplateEmptyPresentation {
        if (sessionOrNull() == null) {
            return HelpReplyTemplateEmptyPresentation(
                "请先在 App 登录。",
                "登录后即可使用帮回。",
                null,
                "请先在 App 登录。",
            )
        }
        return storedTemplateEmptyPresentation()
    }

    // Stored templates as choices, empty when there is no snapshot.
    private fun storedTemplates(): List<TemplateChoice> =
        (storedTemplateSnapshot()?.items ?: emptyList()).map(::toTemplateChoice)

    private fun toTemplateChoice(template: HelpReplyTemplate): TemplateChoice = TemplateChoice(
        id = template.id,
        displayName = template.displayName,
        emoji = template.emoji,
        supportsMultipleReplies = template.supportsMultipleReplies,
        supportedReplyCountModes = template.supportedReplyCountModes,
    )

    // A new store over the same prefs on each call.
    private fun helpReplyTemplateSnapshotStore(): HelpReplyTemplateSnapshotStore =
        HelpReplyTemplateSnapshotStore(AppPrefs.prefs(context))

    // Templates are cached per user id and backend name, so accounts and environments do not share
    // lists.
    private fun helpReplyTemplateCacheScope(
        session: AuthSession,
        environment: BackendEnvironment,
    ): HelpReplyTemplateCacheScope = HelpReplyTemplateCacheScope(
        userId = session.user.id,
        backend = environment.name,
    )

    // Null when logged out, which also stops saves for a scope that changed.
    internal fun currentHelpReplyTemplateCacheScope(): HelpReplyTemplateCacheScope? =
        sessionOrNull()?.let { helpReplyTemplateCacheScope(it, backendEnvironment()) }

    // 1 dp stroke with a source, none without.
    private fun helpReplySourceStrokeWidthDp(hasSource: Boolean): Int = if (hasSource) 1 else 0

    // Adoption state of one generation. The flags record progress: ready, local (notExpected),
    // frozen and closed. nextRevision numbers revisions, and the preview and final bindings are
    // held here. It is compared by identity, and only sequence moves, when a preview is retired
    // before a host action.
    internal data class HelpReplyAdoptionLifecycle(
        var sequence: AtomicGenerationEpoch.Token,
        val reporter: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>,
        val requestId: String,
        val replyCountMode: String,
        val generationCause: HelpReplyAdoptionGenerationCause,
        val previousGeneration: HelpReplyAdoptionGenerationLease?,
        val generationProof: HelpReplyAdoptionGenerationProof?,
        var ready: Boolean = false,
        var readyPreparing: Boolean = false,
        var notExpected: Boolean = false,
        var unavailable: Boolean = false,
        var generation: HelpReplyAdoptionGenerationLease? = null,
        var nextRevision: Long = 1L,
        var lastAppliedPreview: HelpReplyAdoptionSingleRevision? = null,
        var previewPresentation: HelpReplyAdoptionPresentationBinding? = null,
        var finalPresentation: HelpReplyAdoptionPresentationBinding? = null,
        var frozen: Boolean = false,
        var closed: Boolean = false,
    )

    // One presentation of a lifecycle. The flags track commit, impression, its scheduling,
    // terminal end and a claimed candidate insert.
    internal data class HelpReplyAdoptionPresentationBinding(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val lease: HelpReplyAdoptionPresentationLease,
        val phase: HelpReplyAdoptionContentPhase,
        var committed: Boolean = false,
        var impressed: Boolean = false,
        var impressionScheduled: Boolean = false,
        var terminal: Boolean = false,
        var candidateInsertClaimed: Boolean = false,
    )
    // Freeze fence: lifecycle, token, the last applied preview, and the action that froze it.
    internal data class HelpReplyFreezeFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
        val revision: HelpReplyAdoptionSingleRevision,
        val action: HelpReplyAdoptionPreviewAction,
    )
    // Candidate insert fence: presentation, chosen candidate and the formatted inserted text.
    internal data class HelpReplyCandidateInsertFence(
        val binding: HelpReplyAdoptionPresentationBinding,
        val candidate: HelpReplyAdoptionCandidate,
        val insertedText: String,
    )
    // Clipboard text with the version string that clipboardTextSnapshot builds.
    private data class HelpReplyClipboardTextSnapshot(
        val text: String,
        val version: String,
    )
    // What a retirement must still match: token, host context, socket, and the UI and streaming
    // state instances.
    internal data class HelpReplyGenerationAuthority(
        val requestSequence: AtomicGenerationEpoch.Token,
        val hostContext: FeatureHostContext,
        val socket: WebSocket?,
        val uiState: HelpReplyGenerationUiState,
        val streamingState: HelpReplyStreamingInsertionState?,
    )

    // Ready fence: lifecycle and the token it had when ready was bound.
    internal data class HelpReplyReadyFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
    )

    // Revision fence: lifecycle, token and the revision being tracked.
    internal data class HelpReplyRevisionFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
        val revision: HelpReplyAdoptionSingleRevision,
    )


    // Final presentation fence; frozenAtPrepare is true only for a final prepared after the
    // preview froze.
    internal data class HelpReplyPresentationFence(
        val lifecycle: HelpReplyAdoptionLifecycle,
        val sequence: AtomicGenerationEpoch.Token,
        val candidates: List<HelpReplyAdoptionCandidate>,
        val frozenAtPrepare: Boolean,
    )
    // Commit fence: the binding and its lifecycle's token when queued.
    internal data class HelpReplyPresentationCommitFence(
        val binding: HelpReplyAdoptionPresentationBinding,
        val sequence: AtomicGenerationEpoch.Token,
    )
    // Terminal token claimed for a request, with the authority captured just before.
    internal data class HelpReplyTerminalClaim(
        val terminalSequence: AtomicGenerationEpoch.Token,
        val authority: HelpReplyGenerationAuthority,
    )
    // Editor snapshot, compared by equality between prepare and apply.
    data class OnboardingHelpReplyEditorSnapshot(
        val hostPackageName: String?,
        val privateImeOptions: String?,
        val onboardingCompleted: Boolean,
        val sourceText: String?,
        val requestAttemptId: String?,
        val experienceState: AndroidOnboardingHelpReplyExperienceState,
    )

    // Where a prepared onboarding entry came from and the data to re-check at apply.
    internal sealed interface OnboardingHelpReplyEntrySource {
        data class Launch(
            val snapshot: OnboardingHelpReplyLaunchSnapshot,
            val decision: AndroidOnboardingHelpReplyLaunchDecision,
        ) : OnboardingHelpReplyEntrySource

        data class CurrentEditor(
            val snapshot: OnboardingHelpReplyEditorSnapshot,
        ) : OnboardingHelpReplyEntrySource
    }

    // Launch snapshot, compared by equality between prepare and apply.
    internal data class OnboardingHelpReplyLaunchSnapshot(
        val launchRequested: Boolean,
        val sourceText: String?,
        val requestAttemptId: String?,
        val requestedAtEpochMs: Long?,
        val experienceState: AndroidOnboardingHelpReplyExperienceState,
    )

    // Candidate insert handle. The lease comes from the observation and the resolution from the
    // host, and settlement runs when both exist.
    internal sealed interface PreparedHelpReplyCandidateInsert {
        data class Untracked(
            val binding: HelpReplyAdoptionPresentationBinding? = null,
            var lease: HelpReplyAdoptionInsertLease? = null,
            var resolution: HelpReplyAdoptionInsertResolution? = null,
            var settlementScheduled: Boolean = false,
        ) : PreparedHelpReplyCandidateInsert
    }

    // Revision handle. prepared comes from the observation and the resolution from the host, and
    // settlement runs when both exist.
    internal sealed interface PreparedHelpReplyAdoptionInsert {
        data class Untracked(
            val lifecycle: HelpReplyAdoptionLifecycle,
            val revision: HelpReplyAdoptionSingleRevision,
            var prepared: HelpReplyAdoptionPreparedSingleRevision? = null,
            var resolution: HelpReplyAdoptionInsertResolution? = null,
            var settlementScheduled: Boolean = false,
        ) : PreparedHelpReplyAdoptionInsert
    }

    // Result of preparing a final presentation: Untracked, or Tracked with its binding.
    internal sealed interface PreparedHelpReplyFinalPresentation {
        data object Untracked : PreparedHelpReplyFinalPresentation

        data class Tracked(
            val binding: HelpReplyAdoptionPresentationBinding,
        ) : PreparedHelpReplyFinalPresentation
    }

    // Staged product preview; requiresCommit is true when an existing lifecycle must be advanced
    // before publishing.
    internal data class PreparedHelpReplyProductPreview(
        val lifecycle: ProductContentLifecycle,
        val content: ProductContentReference,
        val lifecycleRevision: Long,
        val candidateId: String,
        val generationId: String,
        val appliedText: String,
        val requiresCommit: Boolean,
        val predecessorContentRevisionId: String?,
        val predecessorSourceUtf16Length: Int?
    )

    // Staged product final with its reconciliation and the lengths used in UTF-16 units.
    internal data class PreparedHelpReplyProductFinal(
        val lifecycle: ProductContentLifecycle,
        val result: ProductFinalReconciliationResult,
        val finalContent: ProductContentReference,
        val finalLifecycleRevision: Long,
        val predecessorContentRevisionId: String?,
        val predecessorSourceUtf16Length: Int?,
        val sourceUtf16Length: Int
    )

    // Outcome report prepared on the main thread and sent later.
    private data class PreparedHelpReplyOutcome(
        val session: AuthSession,
        val attemptId: String,
        val payload: HelpReplyOutcomePayload
    )

    // Built only in this module. The owner lets apply reject entries from another controller.
    class PreparedOnboardingHelpReplyEntry internal constructor(
        internal val owner: Any,
        internal val source: OnboardingHelpReplyEntrySource,
        internal val shouldOpenHelpReply: Boolean
    )

    // A socket taken out of authority and not yet ended; it may be null.
    internal data class WithdrawnHelpReplyGenerationAuthority(
        val socket: WebSocket?
    )
}

/**
 * Templates per grid row; the layout-entry button takes the slot after the last template.
 */
private const val HELP_REPLY_TEMPLATE_COLUMNS = 3

/**
 * Width in dp per image tile in the reorder strip.
 */
private const val HELP_REPLY_IMAGE_TILE_SLOT_DP = 50

private const val HELP_REPLY_IMAGE_UPLOAD_LABEL = "上传图片"

// ARGB color of the scrim around the onboarding spotlight.
private const val HELP_REPLY_ONBOARDING_SPOTLIGHT_DIM_COLOR = 0x6B171C24

/**
 * Maximum code points of text sent as a source.
 */
private const val HELP_REPLY_PRESET_SOURCE_MAX_RUNES = 8_000

private const val HELP_REPLY_UNKNOWN_TEMPLATE_CODE = "UNKNOWN_TEMPLATE"

private const val HELP_REPLY_MULTIPLE_PROMPT_NOT_CONFIGURED_CODE = "MULTIPLE_PROMPT_NOT_CONFIGURED"

/**
 * The extension functions below wrap reporter calls in settle on the capture dispatcher.
 */
internal fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.closeGeneration(
    generation: HelpReplyAdoptionGenerationLease,
    reason: HelpReplyAdoptionLifecycleReason
) {
    settle { closeGeneration(generation, reason) }
}

internal fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.settleSingleRevision(
    insert: HelpReplyAdoptionInsertLease,
    resolution: HelpReplyAdoptionInsertResolution
) {
    settle { settleSingleRevision(insert, resolution) }
}

internal fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.presentationImpressed(
    presentation: HelpReplyAdoptionPresentationLease
) {
    settle { presentationImpressed(presentation) }
}

internal fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.abortPresentation(
    presentation: HelpReplyAdoptionPresentationLease,
    reason: HelpReplyAdoptionLifecycleReason
) {
    settle { abortPresentation(presentation, reason) }
}

internal fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.discardPresentation(
    presentation: HelpReplyAdoptionPresentationLease,
    reason: HelpReplyAdoptionLifecycleReason
) {
    settle { discardPresentation(presentation, reason) }
}

internal fun AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>.settleCandidateInsert(
    insert: HelpReplyAdoptionInsertLease,
    resolution: HelpReplyAdoptionInsertResolution
) {
    settle { settleCandidateInsert(insert, resolution) }
}

/**
 * Fence a delivery was made for, whether it completed or was unavailable.
 */
internal fun <Fence : Any, Result> AdoptionLaneDelivery<Fence, Result>.originalFence(): Fence =
    when (this) {
        is AdoptionLaneDelivery.Completed<Fence, Result> -> fence
        is AdoptionLaneDelivery.Unavailable -> fence
    }

/**
 * Result of a completed delivery; null when unavailable.
 */
internal fun <Fence : Any, Result> AdoptionLaneDelivery<Fence, Result>.completedResultOrNull(): Result? =
    when (this) {
        is AdoptionLaneDelivery.Completed<Fence, Result> -> result
        is AdoptionLaneDelivery.Unavailable -> null
    }
