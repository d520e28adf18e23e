package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AppPrefs
import ai.prileno.keyboard.app.ForceUpdateSignal
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.InternalHelpReplyOverrideStore
import ai.prileno.keyboard.app.KeyboardMembershipSource
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.helpreply.AgentKeyboardHelpReplyImageAssetTransport
import ai.prileno.keyboard.app.helpreply.HelpReplyImageAssetPreparer
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSelectionStore
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSourceController
import ai.prileno.keyboard.app.helpreply.HelpReplyImageSourceGate
import ai.prileno.keyboard.app.helpreply.HelpReplyImageUploadCoordinator
import ai.prileno.keyboard.app.hosttext.StripContent
import ai.prileno.keyboard.app.productaction.ProductContentRegistry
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
import okhttp3.WebSocket

/**
 * Overlay message, candidates, split-send preview and the active gesture are read and written only
 * through the host's getter and setter lambdas, so this controller keeps no copy and every read
 * sees the host's current value.
 */
internal class HelpReplyOverlayController(
    private val context: Context,
    private val worker: ExecutorService,
    internal val mainHandler: Handler,
    internal val featureHost: FeatureHost,
    private val renderOverlayContent: () -> Unit,
    private val selectedPunctuationMode: () -> String,
    private val sessionOrNull: () -> AuthSession?,
    private val resolveSessionForApi: () -> AuthSession?,
    private val apiClient: () -> AgentKeyboardApiClient?,
    private val backendEnvironment: () -> BackendEnvironment?,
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
    private val cancelSplitSendPreview: (
        SplitSendPreviewState,
        SplitSendGestureOwner?,
    ) -> Boolean,
    private val updateSplitSendPreviewCancellation: (
        SplitSendPreviewState,
        SplitSendGestureOwner?,
        Float,
    ) -> SplitSendPreviewState,
    private val discardHelpReplySplitSendPreview: () -> Unit,
    private val openMembershipOverlay: (KeyboardMembershipSource) -> Unit,
    private val isOverlayContainerInitialized: () -> Boolean,
    private val overlayContainerProvider: () -> LinearLayout,
    internal val isHelpReplyMode: () -> Boolean,
    private val requestShowSelf: () -> Unit,
    private val imeUpgradeRequiredProvider: () -> ForceUpdateSignal?,
    private val currentEditorActionProvider: () -> Int?,
    private val currentReturnKeyTitleProvider: () -> String?,
    private val currentPrivateImeOptionsProvider: () -> String?,
    private val hostPackageNameProvider: () -> String?,
    private val getOverlayMessage: () -> String,
    private val setOverlayMessageValue: (String) -> Unit,
    private val getOverlayCandidates: () -> List<StripContent.Opening>,
    private val setOverlayCandidatesValue: (List<StripContent.Opening>) -> Unit,
    private val getSplitSendPreview: () -> SplitSendPreviewState,
    private val setSplitSendPreviewValue: (SplitSendPreviewState) -> Unit,
    private val getActiveSplitSendGesture: () -> ActiveSplitSendGesture?,
    private val setActiveSplitSendGestureValue: (ActiveSplitSendGesture?) -> Unit,
    private val helpReplyTemplateFetcherForTestProvider: () -> ((AuthSession) -> HelpReplyTemplateSnapshot)?,
    private val helpReplyWebSocketStarterForTestProvider: () -> ((AuthSession, HelpReplyStartFrame, HelpReplyStreamListener) -> WebSocket?)?,
    private val helpReplyOutcomeReporterForTestProvider: () -> ((AuthSession, String, HelpReplyOutcomePayload) -> Unit)?,
    private val openTemplateLayoutHandoff: (FeatureHostContext) -> Unit,
    private val adoptionReporterProvider: () -> AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>?,
    private val productContentRegistry: ProductContentRegistry,
    private val adoptionActionObserver: AndroidAdoptionObserver,
    private val refreshSessionAfterUnauthorized: (AuthSession) -> AuthSession?,
) {
    // Lazy, so shared preferences are not opened until an override is first needed.
    private val internalHelpReplyOverrideStore: InternalHelpReplyOverrideStore by lazy {
        InternalHelpReplyOverrideStore(AppPrefs.prefs(context))
    }

    private val localHelpReplyAdoptionDispatcher: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter> by lazy {
        AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>()
    }

    // Starts false, so queued clipboard updates do nothing until the listener is registered and
    // this is set.
    private var helpReplyClipboardListenerRegistered = false
    private val helpReplyImageSelectionStore: HelpReplyImageSelectionStore by lazy {
        HelpReplyImageSelectionStore(context)
    }
    // The gate reads the store once, on its first access, and writes changes back through the same
    // store; the callback ignores its argument and re-renders the whole overlay.
    private val helpReplyImageSourceGate: HelpReplyImageSourceGate by lazy {
        HelpReplyImageSourceGate(
            store = helpReplyImageSelectionStore.load(),
            persistence = helpReplyImageSelectionStore,
            callback = { _ -> renderOverlayContent() },
        )
    }
    // apiClient is passed on as a provider rather than resolved here, so the transport gets
    // whichever client exists at call time, including null.
    private val helpReplyImageUploader: HelpReplyImageUploadCoordinator by lazy {
        HelpReplyImageUploadCoordinator(
            worker = worker,
            mainHandler = mainHandler,
            transport = AgentKeyboardHelpReplyImageAssetTransport(apiClient),
            sessionProvider = resolveSessionForApi,
            sessionRefresher = refreshSessionAfterUnauthorized,
        )
    }
    // Touching this first also builds the uploader and loads the gate, since both are lazy and
    // referenced here.
    private val helpReplyImageSourceController: HelpReplyImageSourceController by lazy {
        HelpReplyImageSourceController(
            worker = worker,
            mainHandler = mainHandler,
            preparer = HelpReplyImageAssetPreparer(context),
            imageUploader = helpReplyImageUploader,
            sourceGate = helpReplyImageSourceGate,
            isHelpReplyMode = isHelpReplyMode,
            callback = { _ -> renderOverlayContent() },
        )
    }
    private var helpReplyUiState: HelpReplyGenerationUiState = HelpReplyGenerationUiState()
    private var helpReplyPasteMode: HelpReplyPasteMode = HelpReplyPasteMode.Replace
    private val helpReplySequence: AtomicGenerationEpoch = AtomicGenerationEpoch()
    private var helpReplyTextSourceState: HelpReplyTextSourceState = HelpReplyTextSourceState()
    // Separate from helpReplySequence, so advancing one never makes the other's tokens stale.
    private val helpReplyToastSequence: AtomicGenerationEpoch = AtomicGenerationEpoch()
    // Used only for its identity; no other object compares equal to it.
    private val onboardingEntryPreparationOwner = Any()
    // Deferred observation callbacks kept in first-in, first-out order.
    private val pendingHelpReplyAdoptionObservations = ArrayDeque<() -> Unit>()
    internal val helpReplyTemplateRefreshSequence: AtomicGenerationEpoch = AtomicGenerationEpoch()

    // Re-reads the clipboard on the main thread only while the listener is registered
    // and the editor sequence seen at the clipboard change is still current.
    private val helpReplyClipboardListener =
        ClipboardManager.OnPrimaryClipChangedListener {
            // The token is taken when the clipboard changes, not when the posted block runs, so a
            // sequence bump in between makes this update stale and it is dropped.
            val token = helpReplySequence.current()
            mainHandler.post {
                // Both checks are needed: removing the listener does not cancel blocks already
                // queued on mainHandler, so the registered flag stops a late run after
                // unregistering, and the token check stops one from an older editor sequence.
                if (helpReplyClipboardListenerRegistered && helpReplySequence.isCurrent(token)) {
                    autoUpdateHelpReplySourceFromClipboard()
                }
            }
        }

}
