package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.ForceUpdateSignal
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.HelpReplyStreamingInsertionState
import ai.prileno.keyboard.app.KeyboardMembershipSource
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.productaction.ProductContentLifecycle
import ai.prileno.keyboard.app.productaction.ProductContentRegistry
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata
import ai.prileno.keyboard.core.HelpReplyOutcomePayload
import ai.prileno.keyboard.core.HelpReplyStartFrame
import ai.prileno.keyboard.core.HelpReplyStreamListener
import ai.prileno.keyboard.core.HelpReplyTemplateSnapshot
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import kotlin.Lazy
import okhttp3.WebSocket

// State of the help-reply overlay: adoption, split-send gesture, product content,
// template and clipboard state, plus the callbacks the overlay is wired with.
internal class HelpReplyOverlayController(
    private val context: Context,
    private val worker: ExecutorService,
    private val mainHandler: Handler,
    private val featureHost: FeatureHost,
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
    private val handleImeUpgradeRequired: (ApiError.UpgradeRequired) -> Unit,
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
    private val overlayContainerProvider: () -> LinearLayout?,
    private val isHelpReplyMode: () -> Boolean,
    private val requestShowSelf: () -> Unit,
    private val imeUpgradeRequiredProvider: () -> ForceUpdateSignal?,
    private val currentEditorActionProvider: () -> Int,
    private val currentReturnKeyTitleProvider: () -> String,
    private val currentPrivateImeOptionsProvider: () -> String,
    private val hostPackageNameProvider: () -> String,
    private val getOverlayMessage: () -> String,
    private val setOverlayMessageValue: (String) -> Unit,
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
    internalHelpReplyOverrideStoreDelegate: Lazy<Any>,
    localHelpReplyAdoptionDispatcherDelegate: Lazy<Any>,
    helpReplyImageSelectionStoreDelegate: Lazy<Any>,
    helpReplyImageSourceGateDelegate: Lazy<Any>,
    helpReplyImageUploaderDelegate: Lazy<Any>,
    helpReplyImageSourceControllerDelegate: Lazy<Any>,
) {
    private var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationUiState()
    private var helpReplyPasteMode = HelpReplyPasteMode()
    // This counter is a val, unlike the state fields around it, so it is never replaced when those
    // fields are reset. The same holds for the toast counter and the template refresh counter.
    private val helpReplySequence: AtomicGenerationEpoch = AtomicGenerationEpoch()
    private var helpReplyTextSourceState: HelpReplyTextSourceState = HelpReplyTextSourceState()
    private val helpReplyToastSequence: AtomicGenerationEpoch = AtomicGenerationEpoch()
    // A bare object that has no state and is used only for its identity.
    private val onboardingEntryPreparationOwner: Any = Any()
    private var helpReplyOnboardingSpotlightDismissed = false
    private var helpReplySourceIsOnboarding = false
    private var seedOnboardingHelpReplySource = false
    private var onboardingHelpReplyAttemptId: String? = null

    // Pending observation actions held as closures, paired with the in-flight flag below.
    private val pendingHelpReplyAdoptionObservations = ArrayDeque<() -> Unit>()
    private var helpReplyAdoptionObservationInFlight = false
    private var lastPublishedHelpReplyProductPromotionId: String? = null
    // Other classes can read this, but only this controller assigns it. The same holds for the two
    // properties that follow.
    var activeHelpReplyAdoptionLifecycle: HelpReplyAdoptionLifecycle? = null
        private set
    var activeHelpReplyAdoptionPresentation: HelpReplyAdoptionPresentationBinding? = null
        private set
    var activeHelpReplyGestureOwner: SplitSendGestureOwner? = null
        private set
    private var selectedHelpReplyTemplateId: String? = null
    private var renderedHelpReplyTemplatePresentation: HelpReplyTemplatePresentationSnapshot? = null
    private var activeHelpReplySocket: WebSocket? = null
    private var helpReplyStreamingState: HelpReplyStreamingInsertionState? = null
    private var localHelpReplyRequestPending: Boolean = false
    private var helpReplyProductEffectDepth: Int = 0
    private var finalHelpReplyProductSnapshot: ProductContentSnapshot? = null
    private var finalHelpReplyProductContent: ProductContentLifecycle? = null
    private var activeHelpReplyTemplatePressContext: FeatureHostContext? = null
    private var renderedHostContext: FeatureHostContext? = null
    // Records whether the clipboard listener above is currently registered.
    private var helpReplyClipboardListenerRegistered: Boolean = false
    // Null means no clipboard version is dismissed. The listener resets it to null on every
    // primary-clip change.
    private var dismissedHelpReplyClipboardVersion: String? = null
    private var lastInsertedHelpReplyCandidate: StripContent.HelpReply? = null
    private var lastInsertedHelpReplyText: String? = null
    private var lastHelpReplySplitSourceText: String? = null
    private var helpReplyDraftSource: String? = null
    private var helpReplyTemplateRefreshRenderPending = false
    private var isSynchronizingHelpReplyTextSource = false
    private val helpReplyTemplateRefreshSequence = AtomicGenerationEpoch()
    private var lastHelpReplyProductPhasePromotion: ProductPhasePromotion? = null

    // These Lazy delegates are typed as Any and are resolved on first read, not when the
    // controller is built. Merely constructing the controller never creates them.
    private val internalHelpReplyOverrideStore by internalHelpReplyOverrideStoreDelegate
    private val localHelpReplyAdoptionDispatcher by localHelpReplyAdoptionDispatcherDelegate
    private val helpReplyImageSelectionStore by helpReplyImageSelectionStoreDelegate
    private val helpReplyImageSourceGate by helpReplyImageSourceGateDelegate
    private val helpReplyImageUploader by helpReplyImageUploaderDelegate
    private val helpReplyImageSourceController by helpReplyImageSourceControllerDelegate
    // Kept as one field so the same instance can be registered and later unregistered. The flag
    // below tracks whether it is currently registered.
    private val helpReplyClipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        // The callback may arrive on any thread, so the reset and the render are posted to the
        // main handler. This keeps them on the same thread as the rest of the overlay state.
        mainHandler.post {
            // Any clipboard change clears the dismissal, so content the user dismissed earlier can
            // be offered again once the clip changes.
            dismissedHelpReplyClipboardVersion = null
            // Outside help-reply mode the reset still takes effect, but nothing is redrawn until
            // the overlay next renders.
            if (isHelpReplyMode()) {
                renderOverlayContent()
            }
        }
    }
}
