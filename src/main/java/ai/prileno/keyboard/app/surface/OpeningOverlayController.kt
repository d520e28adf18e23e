/*
 * Drives the opening-lines overlay and reports how its results are adopted. Selected screenshots
 * are persisted, uploaded on the worker and streamed back. Frames reach the controller through
 * OpeningWebSocketListener on the main handler and are dropped unless openingSequence, the source
 * token and the selection revision still match the request. Adoption steps (generation bind,
 * restore, final publish, insert reports) run one at a time through a queue whose jobs each
 * receive a finish callback. Closing the lifecycle advances openingAdoptionEpoch and clears every
 * lease. The top-level helpers let the send button's touch listener and its helper classes share
 * one press's gesture ownership through Ref holders, compared by identity.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.AppBuildConfig
import ai.prileno.keyboard.app.BuildConfig
import ai.prileno.keyboard.app.CompressedScreenshot
import ai.prileno.keyboard.app.KeyboardMembershipSource
import ai.prileno.keyboard.app.OpeningActionCardMode
import ai.prileno.keyboard.app.OpeningCandidateInsertionDecision
import ai.prileno.keyboard.app.OpeningCandidateInsertionPlan
import ai.prileno.keyboard.app.OpeningCandidateSnapshot
import ai.prileno.keyboard.app.OpeningCandidateSnapshotStore
import ai.prileno.keyboard.app.OpeningGenerationPlan
import ai.prileno.keyboard.app.OpeningGenerationUiState
import ai.prileno.keyboard.app.OpeningImageSelectionReducer
import ai.prileno.keyboard.app.OpeningImageSelectionState
import ai.prileno.keyboard.app.OpeningImageSelectionStore
import ai.prileno.keyboard.app.OpeningOverlaySpec
import ai.prileno.keyboard.app.OpeningPickerOwner
import ai.prileno.keyboard.app.OpeningPickerRequest
import ai.prileno.keyboard.app.OpeningPickerResultStore
import ai.prileno.keyboard.app.OpeningPickerReturnNotifier
import ai.prileno.keyboard.app.OpeningSelectedImageFactory
import ai.prileno.keyboard.app.OpeningSplitSendPlan
import ai.prileno.keyboard.app.OpeningStartFramePlan
import ai.prileno.keyboard.app.PhotoPickerProxyActivity
import ai.prileno.keyboard.app.ScreenshotImageCompressor
import ai.prileno.keyboard.app.SplitSendGesturePlan
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.adoption.AdoptionLaneDelivery
import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.productaction.ProductContentSnapshot
import ai.prileno.keyboard.app.sha256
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
import ai.prileno.keyboard.core.CreateScreenshotAssetRequest
import ai.prileno.keyboard.core.ScreenshotOpeningCandidate
import ai.prileno.keyboard.core.ScreenshotOpeningFrame
import ai.prileno.keyboard.core.ScreenshotOpeningOutcomePayload
import ai.prileno.keyboard.core.ScreenshotOpeningWebSocketClient

import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService

import kotlin.jvm.internal.Ref

import okhttp3.WebSocket

private const val OPENING_THUMBNAIL_CACHE_CAPACITY = 48
/**
 * A picker result whose return marker was stamped more than 5 × 60,000 = 300,000 ms ago is dropped
 * by applyPickerReturn instead of being appended.
 */
private const val OPENING_PICKER_RETURN_MAX_AGE_MS = 5 * 60_000L
private const val OPENING_RECENT_PHOTO_SELECTION_RENDER_DELAY_MS = 16L
/**
 * Shown when a Final frame leaves no usable candidate; the same text is used by the listener when
 * the stream closes early.
 */
private const val OPENING_ADOPTION_RETRY_NOTICE = "结果暂时不可用，请重试"
/**
 * How long the send button must stay pressed, with this press still owning the gesture, before the
 * split-send preview is requested.
 */
private const val OPENING_SEND_LONG_PRESS_MS = 340L
/**
 * Passed as the first argument of every ReadSurroundingText request here, bounding the text read
 * before the cursor for insertion and split-send planning.
 */
private const val OPENING_HOST_TEXT_READ_LIMIT = 2_048

/**
 * Both forward the same-named reporter call through settle.
 */
internal fun closeLifecycle(
    reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    binding: OpeningAdoptionLifecycleBinding,
    reason: OpeningAdoptionLifecycleCloseReason,
) {
    reporter.settle { closeLifecycle(binding, reason) }
}

internal fun settleCandidateInsert(
    reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    insert: OpeningAdoptionInsertLease,
    terminal: OpeningAdoptionInsertTerminal,
) {
    reporter.settle { settleCandidateInsert(insert, terminal) }
}

/**
 * True while this press still owns the send gesture in a current interaction. Once a split-send
 * preview is expected, that preview and the shared gesture must still be this press's too.
 */
internal fun ownsExactGesture(
    gestureOwnerRef: Ref.ObjectRef<SplitSendGestureOwner?>,
    controller: OpeningOverlayController,
    hostContext: FeatureHostContext,
    expectedPreviewRef: Ref.ObjectRef<SplitSendPreviewState?>,
): Boolean {
    // A press whose ref was already cleared by withdrawGestureOwner never owns anything again.
    val owner = gestureOwnerRef.element ?: return false
    // Compared by identity: each ACTION_DOWN installs a new owner object, so an older press's
    // owner stops matching as soon as a newer press starts, and a stale host context also fails.
    if (controller.activeOpeningGestureOwner !== owner || !controller.featureHost.isCurrent(hostContext)) return false
    // Before the long press has produced a preview, owning the press alone is enough.
    val preview = expectedPreviewRef.element ?: return true
    val splitSend = controller.splitSendCoordinator()
    return splitSend.currentSplitSendPreview() === preview && splitSend.currentActiveSplitSendGesture()?.owner === owner
}

/**
 * Re-evaluates the preview's cancelling state from the latest vertical drag and keeps the updated
 * preview as the expected one; a preview that is no longer this gesture's is left alone.
 */
internal fun updateOwnedPreviewCancellation(
    gestureOwnerRef: Ref.ObjectRef<SplitSendGestureOwner?>,
    expectedPreviewRef: Ref.ObjectRef<SplitSendPreviewState?>,
    controller: OpeningOverlayController,
    latestTranslationYDp: Ref.FloatRef,
    hostContext: FeatureHostContext,
) {
    if (!ownsExactGesture(gestureOwnerRef, controller, hostContext, expectedPreviewRef)) return
    val owner = gestureOwnerRef.element ?: return
    val preview = expectedPreviewRef.element ?: return
    // The coordinator may hand back a new preview state; it becomes the expected one so later
    // ownsExactGesture checks compare against it, while a null result leaves the expected preview
    // unchanged.
    controller.splitSendCoordinator()
        .updateSplitSendPreviewCancellation(preview, owner, latestTranslationYDp.element)
        ?.let { expectedPreviewRef.element = it }
}

/**
 * Ends this press's ownership. The shared split-send gesture is cleared too when asked, but only
 * while it is still this press's.
 */
internal fun withdrawGestureOwner(
    gestureOwnerRef: Ref.ObjectRef<SplitSendGestureOwner?>,
    controller: OpeningOverlayController,
    clearSharedGesture: Boolean,
) {
    val owner = gestureOwnerRef.element ?: return
    // Only clears the controller-wide owner while it is still this press, so a newer press keeps
    // its ownership.
    if (controller.activeOpeningGestureOwner === owner) controller.activeOpeningGestureOwner = null
    if (clearSharedGesture) {
        val splitSend = controller.splitSendCoordinator()
        // The shared gesture is only cleared while its owner is this press; another press's
        // gesture is left alone.
        if (splitSend.currentActiveSplitSendGesture()?.owner === owner) splitSend.setActiveSplitSendGestureState(null)
    }
    // Cleared last so any later check from this press, including a delayed long-press runnable,
    // fails.
    gestureOwnerRef.element = null
}

/**
 * The opening-lines (开场白) overlay: the user picks up to three screenshots (system picker or
 * clipboard), they are uploaded as screenshot assets, the opening-lines stream shows candidates,
 * and a chosen line is inserted into the editor, sent, or split-sent. Every handler is bound to the
 * FeatureHostContext of its render and does nothing once that context is stale; generation frames
 * are fenced by openingSequence and the source selection they were requested for.
 */
internal class OpeningOverlayController(
    private val context: Context,
    internal val mainHandler: Handler,
    internal val featureHost: FeatureHost,
    private val worker: ExecutorService,
    private val overlayContainerProvider: () -> LinearLayout,
    private val renderOverlayContent: () -> Unit,
    private val exitToTypingMode: (FeatureHostContext) -> Unit,
    private val overlayHeader: (FeatureHostContext) -> LinearLayout,
    private val resolveSessionForApi: () -> AuthSession?,
    private val apiClient: () -> AgentKeyboardApiClient,
    private val backendEnvironment: () -> BackendEnvironment,
    private val clientBuildMetadataProvider: () -> ClientBuildMetadata,
    private val handleImeUpgradeRequired: (ApiError.UpgradeRequired) -> Unit,
    private val selectedPunctuationMode: () -> String,
    private val currentEditorActionProvider: () -> Int,
    private val openMembershipOverlay: (KeyboardMembershipSource) -> Unit,
    private val splitSendCoordinatorProvider: () -> SplitSendCoordinator,
    private val adoptionReporterProvider: () -> AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
) {
    /** Binds a generation start; built when the stream reports its generation id. */
    internal class OpeningAdoptionBindFence(
        val epoch: AtomicGenerationEpoch.Token,
        val requestSequence: AtomicGenerationEpoch.Token,
        val selectionRevision: Int,
        val sourceToken: String?,
        val lineage: OpeningAdoptionLineage,
        val reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    )

    /** Restores the presentation of candidates saved for the same source. */
    internal class OpeningAdoptionRestoreFence(
        val epoch: AtomicGenerationEpoch.Token,
        val sourceToken: String?,
        val documentIdentity: OpeningEditorDocumentIdentity?,
        val candidates: List<OpeningAdoptionCandidate>,
        val snapshotBinding: OpeningAdoptionSnapshotBinding,
        val reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    )

    /** Publishes a final candidate set under the generation lease it was streamed with. */
    internal class OpeningAdoptionFinalFence(
        val reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
        val generation: OpeningAdoptionGenerationLease,
        val lineage: OpeningAdoptionLineage,
        val candidates: List<OpeningAdoptionCandidate>,
    )

    /** Identity-only fence of one candidate insert. */
    internal class OpeningAdoptionInsertFence

    /** A claimed outcome report of the shown generation, dispatched later on the worker. */
    internal class PreparedOpeningOutcome(
        val sequence: AtomicGenerationEpoch.Token,
        val generationId: String,
        val payload: ScreenshotOpeningOutcomePayload,
    )

    /** The outcome of a split send, carried over a host restart. */
    internal class PreparedOpeningSplitSendCompletion(val outcome: PreparedOpeningOutcome)

    /** The "result_exited" outcome claimed before the overlay closes from its header. */
    internal class PreparedOpeningHeaderClose(val outcome: PreparedOpeningOutcome?)

    /**
     * Advanced on every closeOpeningAdoptionLifecycle; bind and restore fences capture its current
     * token when they are built, so work queued before a close can be told apart from work queued
     * after it.
     */
    internal val openingAdoptionEpoch = AtomicGenerationEpoch()
    /**
     * Advanced on every start and stop of generation; the listener, the upload completion and
     * prepared outcomes hold a token from it and are ignored once it is no longer current.
     */
    internal val openingSequence = AtomicGenerationEpoch()
    internal var openingAdoptionLineage: OpeningAdoptionLineage? = null
    internal var openingAdoptionMetadataUnavailable: OpeningAdoptionMetadataUnavailableReason? = null
    internal var openingAdoptionGeneration: OpeningAdoptionGenerationLease? = null
    internal var openingAdoptionPresentation: OpeningAdoptionPresentationLease? = null
    internal var openingAdoptionSnapshotBinding: OpeningAdoptionSnapshotBinding? = null
    internal var openingAdoptionReporterBinding: AdoptionCaptureDispatcher<OpeningAdoptionReporter>? = null
    internal var openingGenerationId: String? = null
    /**
     * True while one queued adoption job runs; the job's finish callback is what lets the next one
     * start.
     */
    internal var openingAdoptionPrepareInFlight = false
    /**
     * The press that currently owns the send gesture; set on ACTION_DOWN and compared by identity.
     */
    internal var activeOpeningGestureOwner: SplitSendGestureOwner? = null

    /**
     * Each job receives a finish callback and must call it on every path, or later adoption steps
     * stay queued.
     */
    private val openingAdoptionPrepareQueue = ArrayDeque<(() -> Unit) -> Unit>()
    private val selectionStore = OpeningImageSelectionStore(context)
    private val candidateSnapshotStore = OpeningCandidateSnapshotStore(context)
    private val pickerResultStore = OpeningPickerResultStore(context)
    private val thumbnails = OpeningThumbnailCache()
    /**
     * Image ids whose thumbnail decode is running, so repeated renders do not start a second
     * decode for the same image.
     */
    private val thumbnailsLoading = mutableSetOf<String>()
    private var selection = OpeningImageSelectionState()
    private var candidates: List<ScreenshotOpeningCandidate> = emptyList()
    private var uiState = OpeningGenerationUiState()
    /**
     * True from the start of generation until the stream socket opens or the request fails or
     * stops; while set, the source buttons are disabled.
     */
    private var isReadingImage = false
    private var activeSocket: WebSocket? = null
    /**
     * Captured at generation start and read when the Started frame arrives to build the bind step.
     */
    private var pendingGenerationCause = OpeningAdoptionGenerationCause.Initial
    private var pendingPreviousLineage: OpeningAdoptionLineage? = null
    /**
     * Accumulated streamed text per candidate id, reset at every start, finish and failure.
     */
    private var streamingTexts: Map<String, String> = emptyMap()
    /**
     * Together with the next field, the last candidate written to the editor and the text the
     * editor is expected to end with; used to replace it on the next insert, for send and split
     * send, and for outcome reports.
     */
    private var lastInsertedCandidate: ScreenshotOpeningCandidate? = null
    private var lastInsertedCandidateText: String? = null
    /**
     * Set by renderInto and cleared on exit or editor rotation; asynchronous updates only
     * re-render while this context is still current.
     */
    private var renderedHostContext: FeatureHostContext? = null

    private val uiColors get() = AkUi.palette(context)
    private val overlayContainer get() = overlayContainerProvider()

    /**
     * Rounds to the nearest pixel, for example 40 dp at density 2.75 gives 110 + 0.5 = 110.5,
     * truncated to 110 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    init {
        // The picker activity reports its return here; the result is applied on the main thread.
        OpeningPickerReturnNotifier.setListener(OpeningPickerOwner.Ime) { mainHandler.post { applyPickerReturn() } }
    }

    internal fun splitSendCoordinator(): SplitSendCoordinator = splitSendCoordinatorProvider()

    // ---- Lifecycle ----

    internal fun onEnter() {
        selection = selectionStore.load()
        // Candidates are only restored for the saved selection's own source token, so results of
        // another source are never shown.
        val snapshot = candidateSnapshotStore.loadForSource(selection.sourceToken)
        // At most CANDIDATE_SLOT_COUNT saved candidates are shown, matching what a Final frame
        // keeps.
        candidates = snapshot?.candidates.orEmpty().take(OpeningOverlaySpec.CANDIDATE_SLOT_COUNT)
        openingGenerationId = snapshot?.generationId
        uiState = OpeningGenerationUiState()
        // Runs after the selection is loaded because the picker result is checked against the
        // loaded selection's revision.
        applyPickerReturn()
        // Runs after candidates are set, since the restore returns early when no candidates are
        // shown.
        snapshot?.let(::restoreOpeningAdoptionPresentation)
    }

    internal fun onExit() {
        // Stopping first advances openingSequence, so frames and upload completions still in
        // flight are dropped before the lifecycle is closed.
        stopOpeningGeneration()
        closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.Dismissed)
        renderedHostContext = null
        activeOpeningGestureOwner = null
    }

    /** A new editor forgets what was inserted into the old one and any generation for it. */
    internal fun onEditorSessionRotated() {
        stopOpeningGeneration()
        closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.ContextLost)
        clearLastInsertedOpeningSplitSendContext()
        renderedHostContext = null
    }

    /**
     * Null when nothing is shown; otherwise the wrapped outcome is still null when no generation
     * id was received.
     */
    internal fun prepareCloseFromHeader(): PreparedOpeningHeaderClose? =
        if (candidates.isEmpty()) null else PreparedOpeningHeaderClose(claimOpeningLifecycleOutcome("result_exited"))

    /**
     * Returns the dispatch as a deferred action so the caller decides when the report is sent;
     * null when there is nothing to report.
     */
    internal fun applyPreparedCloseFromHeaderOutcomePublication(prepared: PreparedOpeningHeaderClose): (() -> Unit)? =
        prepared.outcome?.let { outcome -> { dispatchOpeningOutcome(outcome) } }

    // ---- Queries ----

    internal fun isOpeningMode(): Boolean = featureHost.capture(OverlaySurface.Opening) != null

    internal fun openingSelection(): OpeningImageSelectionState = selection

    internal fun openingSourceToken(): String? = selection.sourceToken

    /**
     * The editor session id becomes the document identity; a construction failure yields null,
     * which blocks final publish and restore.
     */
    internal fun currentEditorDocumentIdentity(): OpeningEditorDocumentIdentity? =
        featureHost.capture(OverlaySurface.Opening)?.let { runCatching { OpeningEditorDocumentIdentity(it.sessionId.value) }.getOrNull() }

    /**
     * Rebuilds the adoption view of the shown candidates on each call, so ids, positions, texts
     * and style keys all take part in the list comparison.
     */
    internal fun currentOpeningCandidatesMatch(candidates: List<OpeningAdoptionCandidate>): Boolean =
        adoptionCandidates(this.candidates) == candidates

    /**
     * All four must hold: the same generation lease object, an equal lineage, the overlay still
     * open, and unchanged shown candidates; the settle callbacks re-check this because the state
     * can change while the reporter works.
     */
    internal fun acceptsOpeningAdoptionFinalFence(fence: OpeningAdoptionFinalFence): Boolean =
        openingAdoptionGeneration === fence.generation &&
            openingAdoptionLineage == fence.lineage &&
            isOpeningMode() &&
            currentOpeningCandidatesMatch(fence.candidates)

    /**
     * An outcome stays current until the next start or stop of generation after it was claimed.
     */
    internal fun isCurrentOpeningOutcome(outcome: PreparedOpeningOutcome): Boolean =
        openingSequence.isCurrent(outcome.sequence)

    /**
     * The index is the candidate's position in the given list, so the same candidate gets a
     * different index in a different list.
     */
    private fun adoptionCandidates(list: List<ScreenshotOpeningCandidate>): List<OpeningAdoptionCandidate> =
        list.mapIndexed { index, candidate -> OpeningAdoptionCandidate(candidate.candidateId, index, candidate.text, candidate.styleKey) }

    // ---- Adoption ----

    private fun enqueueOpeningAdoptionPrepare(job: (() -> Unit) -> Unit) {
        // Appending before draining keeps the order in which steps were requested.
        openingAdoptionPrepareQueue.addLast(job)
        drainOpeningAdoptionPrepareQueue()
    }

    /** Runs queued adoption steps one at a time; each step's finish starts the next. */
    internal fun drainOpeningAdoptionPrepareQueue() {
        // The flag is set before a job runs, so a job that enqueues more work from inside only
        // appends to the queue; the loop then exits while the job is still in flight.
        while (!openingAdoptionPrepareInFlight) {
            val job = openingAdoptionPrepareQueue.removeFirstOrNull() ?: return
            openingAdoptionPrepareInFlight = true
            val finish = OpeningAdoptionQueueFinish(Ref.BooleanRef(), this)
            // A job that throws synchronously is finished here, so the queue does not stall behind
            // it.
            runCatching { job(finish) }.onFailure { finish() }
        }
    }

    /** Closes whatever the reporter holds for the shown generation; returns the closed lineage. */
    internal fun closeOpeningAdoptionLifecycle(reason: OpeningAdoptionLifecycleCloseReason): OpeningAdoptionLineage? {
        // The current bindings are read before the fields are cleared, so the close reports what
        // was held at this moment.
        val lineage = openingAdoptionLineage
        val reporter = openingAdoptionReporterBinding
        val generation = openingAdoptionGeneration
        val presentation = openingAdoptionPresentation
        // Fences built before this point now hold an old epoch token.
        openingAdoptionEpoch.advance()
        openingAdoptionLineage = null
        openingAdoptionGeneration = null
        openingAdoptionPresentation = null
        openingAdoptionSnapshotBinding = null
        openingAdoptionReporterBinding = null
        openingAdoptionMetadataUnavailable = null
        // Only reported when there was a generation or presentation lease; a failure of the report
        // is swallowed and the fields stay cleared either way.
        if (reporter != null && (generation != null || presentation != null)) {
            runCatching { closeLifecycle(reporter, OpeningAdoptionLifecycleBinding(generation, presentation, lineage), reason) }
        }
        // The returned lineage is passed as the previous lineage when generation is restarted from
        // the generate button.
        return lineage
    }

    internal fun closeOpeningAdoptionBindingBestEffort(
        reporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
        generation: OpeningAdoptionGenerationLease?,
        presentation: OpeningAdoptionPresentationLease?,
        lineage: OpeningAdoptionLineage?,
    ) {
        // Closes a binding that is not held in the controller's fields with ContextLost; no field
        // is changed and any failure is swallowed.
        runCatching {
            closeLifecycle(
                reporter,
                OpeningAdoptionLifecycleBinding(generation, presentation, lineage),
                OpeningAdoptionLifecycleCloseReason.ContextLost,
            )
        }
    }

    /**
     * Commits the final presentation and records its impression; the impression's snapshot binding
     * is saved with the candidates, so a later visit can restore the same presentation.
     */
    internal fun settlePublishedOpeningCandidates(
        candidates: List<ScreenshotOpeningCandidate>,
        lineage: OpeningAdoptionLineage,
        sourceToken: String,
        lease: OpeningAdoptionGenerationLease,
        finalLease: OpeningAdoptionFinalLease,
        fence: OpeningAdoptionFinalFence,
        finish: () -> Unit,
    ) {
        // The leases are set before settling, so acceptsOpeningAdoptionFinalFence can match the
        // fence's generation lease by identity inside the callbacks.
        openingAdoptionGeneration = lease
        openingAdoptionPresentation = finalLease.presentation
        // The presentation must be committed first; any delivery other than a completed Recorded
        // result, or a fence no longer accepted, ends the step with no impression.
        fence.reporter.settleOnce(fence, OpeningCandidatesSettleAction(finalLease)) { committed ->
            if ((committed as? AdoptionLaneDelivery.Completed)?.result != OpeningAdoptionSettlement.Recorded ||
                !acceptsOpeningAdoptionFinalFence(fence)
            ) {
                finish()
                return@settleOnce
            }
            // The impression is only requested after a recorded commit.
            fence.reporter.settleOnce(fence, OpeningImpressionSettleAction(finalLease)) { impressed ->
                val recorded = (impressed as? AdoptionLaneDelivery.Completed)?.result as? OpeningAdoptionImpressionSettlement.Recorded
                if (recorded != null && acceptsOpeningAdoptionFinalFence(fence)) {
                    // The snapshot is saved again with the committed flag and resume binding,
                    // replacing the earlier one saved by finishOpeningGeneration, so a later
                    // onEnter can restore this presentation for the same document.
                    openingAdoptionSnapshotBinding = recorded.snapshotBinding
                    candidateSnapshotStore.save(
                        OpeningCandidateSnapshot(
                            sourceToken = sourceToken,
                            requestId = lineage.requestId,
                            generationId = lineage.generationId,
                            adoptionPresentationCommitted = true,
                            adoptionResumeVersion = recorded.snapshotBinding.version,
                            adoptionResumeId = recorded.snapshotBinding.resumeId,
                            adoptionDocumentIdentityToken = currentEditorDocumentIdentity()?.stableToken,
                            candidates = candidates,
                        ),
                    )
                }
                // Called on both paths so the next queued adoption job can start.
                finish()
            }
        }
    }

    private fun restoreOpeningAdoptionPresentation(snapshot: OpeningCandidateSnapshot) {
        // Every saved field is required; any missing value, a missing document identity, an
        // uncommitted snapshot or no shown candidates ends the restore silently.
        val sourceToken = selection.sourceToken ?: return
        val version = snapshot.adoptionResumeVersion ?: return
        val resumeId = snapshot.adoptionResumeId ?: return
        val requestId = snapshot.requestId ?: return
        val generationId = snapshot.generationId ?: return
        val identity = currentEditorDocumentIdentity() ?: return
        if (!snapshot.adoptionPresentationCommitted || candidates.isEmpty()) return
        // Lineage construction can throw on invalid ids; that also skips the restore.
        val lineage = runCatching { OpeningAdoptionLineage(requestId, generationId) }.getOrNull() ?: return
        val binding = OpeningAdoptionSnapshotBinding(version, resumeId)
        val shown = adoptionCandidates(candidates)
        // The fence captures the epoch token at enqueue time, so a lifecycle close before the job
        // runs leaves it holding an old token.
        val fence = OpeningAdoptionRestoreFence(openingAdoptionEpoch.current(), sourceToken, identity, shown, binding, adoptionReporterProvider())
        val proof = OpeningAdoptionResumeProof(sourceToken, OpeningAdoptionHostFenceProof.Unobservable, identity)
        // Queued like the other adoption steps, so it cannot overlap a bind or publish already in
        // flight.
        enqueueOpeningAdoptionPrepare(RestoreOpeningAdoptionPresentationAction(fence, binding, lineage, shown, proof, this))
    }

    // ---- Outcomes ----

    /** Prepares an outcome report of the shown generation, or null when nothing was generated. */
    internal fun claimOpeningLifecycleOutcome(reason: String): PreparedOpeningOutcome? {
        // Null without a generation id or without shown candidates.
        val generationId = openingGenerationId ?: return null
        if (candidates.isEmpty()) return null
        val candidate = lastInsertedCandidate
        // The inserted candidate's text, or else all shown texts joined by newlines; for shown
        // texts "A" and "B" and no insert this is "A\nB", length 3.
        val text = candidate?.text ?: candidates.joinToString("\n") { it.text }
        val payload = ScreenshotOpeningOutcomePayload(
            clientOutcome = reason,
            clientOutcomeEventId = "android-outcome-" + UUID.randomUUID().toString(),
            candidateId = candidate?.candidateId,
            candidateIndex = candidate?.let { candidates.indexOf(it) }?.takeIf { it >= 0 },
            candidateStyleKey = candidate?.styleKey,
            generatedTextLength = text.length,
            generatedTextHash = sha256(text),
            clientContext = AndroidClientContext(
                distributionChannel = AppBuildConfig.distributionChannel,
                appVersion = BuildConfig.VERSION_NAME,
                appBuild = BuildConfig.VERSION_CODE.toString(),
                osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
                deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim(),
                hostPackage = null,
                backendEnvironment = backendEnvironment().name,
            ),
        )
        // The sequence token is captured now so isCurrentOpeningOutcome can later tell whether
        // generation started or stopped since the claim.
        return PreparedOpeningOutcome(openingSequence.current(), generationId, payload)
    }

    /** Best effort on the worker: a failed report is not retried. */
    internal fun dispatchOpeningOutcome(outcome: PreparedOpeningOutcome) {
        worker.execute {
            runCatching {
                // Without a session the report is dropped, and any error from the call is
                // swallowed.
                val session = resolveSessionForApi() ?: return@runCatching
                apiClient().reportScreenshotOpeningOutcome(session, outcome.generationId, outcome.payload)
            }
        }
    }

    // ---- Split send ----

    internal fun claimOpeningSplitSendOutcomePublication(preview: SplitSendPreviewState): (() -> Unit)? =
        claimOpeningLifecycleOutcome("split_sent")?.let { outcome -> { OpeningSplitSendCompletionDispatch(this).invoke(outcome) } }

    /**
     * Claims the same split_sent outcome but wraps it so it can be dispatched after a host
     * restart.
     */
    internal fun transferOpeningSplitSendCompletion(preview: SplitSendPreviewState): PreparedOpeningSplitSendCompletion? =
        claimOpeningLifecycleOutcome("split_sent")?.let(::PreparedOpeningSplitSendCompletion)

    internal fun dispatchOpeningSplitSendCompletion(prepared: PreparedOpeningSplitSendCompletion) {
        OpeningSplitSendCompletionDispatch(this).invoke(prepared.outcome)
    }

    internal fun completeOpeningSplitSendLocally() {
        clearLastInsertedOpeningSplitSendContext()
    }

    /** A rolled-back segment put the original text back, so it counts as the inserted text again. */
    internal fun onOpeningSplitSegmentRolledBack(originalText: String, insertedCandidate: ScreenshotOpeningCandidate?) {
        // The restored text again counts as what the editor ends with, so the next insert or split
        // send works against it.
        lastInsertedCandidateText = originalText
        if (insertedCandidate != null) lastInsertedCandidate = insertedCandidate
    }

    internal fun clearLastInsertedOpeningSplitSendContext() {
        lastInsertedCandidate = null
        lastInsertedCandidateText = null
    }

    private fun beginOpeningSplitSendPreview(
        hostContext: FeatureHostContext,
        gestureOwner: SplitSendGestureOwner,
        onComplete: (SplitSendPreviewState?) -> Unit,
    ) {
        // Both values are read when the long press fires, before the asynchronous text read, so
        // the plan uses what was inserted at that moment.
        val selected = lastInsertedCandidate?.text
        val inserted = lastInsertedCandidateText
        val admitted = featureHost.submit(hostContext, HostAction.ReadSurroundingText(OPENING_HOST_TEXT_READ_LIMIT, 0)) { result ->
            if (activeOpeningGestureOwner !== gestureOwner || !featureHost.isCurrent(hostContext)) {
                onComplete(null)
                return@submit
            }
            val surrounding = (result as? CommandResult.Applied)?.payload as? CommandPayload.SurroundingText
            // The plan compares the inserted text with the text before the cursor; a null state
            // comes with the plan's message, or a fallback notice when it has none.
            val start = OpeningSplitSendPlan.start(selected, inserted, null, currentEditorActionProvider(), surrounding?.beforeCursor)
            val state = start.state
            if (state == null) {
                showOpeningNotice(start.message ?: "无法分句发送", error = true)
                onComplete(null)
                return@submit
            }
            // The preview is stored in the coordinator and the overlay re-rendered so it shows.
            splitSendCoordinator().setSplitSendPreviewState(state)
            renderOverlayContent()
            // The state is passed on only if the coordinator still holds the same object after the
            // render, otherwise null.
            onComplete(state.takeIf { splitSendCoordinator().currentSplitSendPreview() === it })
        }
        // A read the host does not admit ends the request with no preview.
        if (!admitted) onComplete(null)
    }

    // ---- Source images ----

    internal fun openScreenshotPicker(hostContext: FeatureHostContext) {
        // Ignored for a stale host context and while generating.
        if (!featureHost.isCurrent(hostContext) || uiState.isGenerating) return
        if (selection.isFull) {
            showOpeningNotice("最多添加 3 张图片", error = true)
            return
        }
        // The request records the selection revision and the remaining slots, so the returned
        // result can be checked against the selection and capped.
        val request = OpeningPickerRequest(UUID.randomUUID().toString(), OpeningPickerOwner.Ime, selection.revision, selection.remainingCount)
        // The request is registered before the activity starts, so the picker has a request to
        // answer; on a launch failure it is cleared again, but only while it is still the current
        // request.
        pickerResultStore.beginRequest(request)
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an activity, such as the input method service.
            context.startActivity(
                Intent(context, PhotoPickerProxyActivity::class.java)
                    .putExtra(PhotoPickerProxyActivity.EXTRA_REQUEST_ID, request.requestId)
                    .putExtra(PhotoPickerProxyActivity.EXTRA_REQUEST_OWNER, request.owner)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            )
        }.onFailure {
            pickerResultStore.clearRequestIfCurrent(request)
            showOpeningNotice("无法打开相册", error = true)
        }
    }

    /** Takes the picker's result if it was asked for the selection as it still is. */
    private fun applyPickerReturn() {
        // The marker is cleared before any check, so a stale or mismatched result is not looked at
        // again on a later call.
        val marker = pickerResultStore.loadReturnRequest(OpeningPickerOwner.Ime)
        val result = pickerResultStore.consumePendingResult(OpeningPickerOwner.Ime)
        marker?.let { pickerResultStore.clearReturnRequest(it.owner, it.requestId) }
        if (result == null) return
        // A marker stamped more than 300,000 ms ago drops the result; a marker stamped 0, or no
        // marker at all, skips the age check.
        if (marker != null && marker.requestedAtMs > 0L && System.currentTimeMillis() - marker.requestedAtMs > OPENING_PICKER_RETURN_MAX_AGE_MS) return
        // The selection changed after the picker opened, for example an image was removed, so the
        // result is rejected rather than appended to a different selection.
        if (result.baseRevision != selection.revision) {
            showOpeningNotice("图片选择已变化，请重新添加", error = true)
            return
        }
        // Capped at the slot count the request recorded; with one slot left, choosing three photos
        // keeps only the first.
        val images = result.uris.take(result.remainingCount).map { OpeningSelectedImageFactory.picker(it, persistable = true) }
        updateSelection(OpeningImageSelectionReducer.appendMany(selection, images).state)
    }

    internal fun readOpeningClipboardImage(hostContext: FeatureHostContext) {
        if (!featureHost.isCurrent(hostContext) || uiState.isGenerating) return
        if (selection.isFull) {
            showOpeningNotice("最多添加 3 张图片", error = true)
            return
        }
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip
        // The first clip item that carries a URI is used; text-only items are skipped.
        val uri = clip?.let { data -> (0 until data.itemCount).firstNotNullOfOrNull { data.getItemAt(it).uri } }
        if (uri == null) {
            showOpeningNotice("剪贴板里没有图片", error = true)
            return
        }
        // The clipboard's read grant ends with the clip, so the image is copied to the cache first.
        val copy = runCatching {
            // A new file name for each paste, so copies never overwrite one another.
            val file = File(context.cacheDir, "opening-clipboard-${UUID.randomUUID()}")
            context.contentResolver.openInputStream(uri).use { input ->
                file.outputStream().use { output -> checkNotNull(input).copyTo(output) }
            }
            file
        }.getOrNull()
        if (copy == null) {
            showOpeningNotice("无法读取剪贴板图片", error = true)
            return
        }
        // The original clipboard URI is kept as the dedupe key, because every copy has a new file
        // name and could not be matched by its own URI.
        val image = OpeningSelectedImageFactory.clipboard(Uri.fromFile(copy).toString(), importedToAppCache = true, dedupeUri = uri.toString())
        val mutation = OpeningImageSelectionReducer.append(selection, image)
        // A duplicate is not added, so its copied file is deleted right away.
        if (mutation.duplicateCount > 0) copy.delete()
        updateSelection(mutation.state)
    }

    internal fun removeOpeningSourceImage(imageId: String) {
        // Removal is blocked while generating, because the running request was built from the
        // current selection.
        if (uiState.isGenerating) return
        updateSelection(OpeningImageSelectionReducer.remove(selection, imageId).state)
    }

    /** A new source drops the candidates of the old one. */
    private fun updateSelection(next: OpeningImageSelectionState) {
        // An unchanged selection, such as a duplicate paste, only re-renders and keeps the current
        // candidates and notices.
        if (next == selection) {
            renderIfCurrent()
            return
        }
        selection = next
        selectionStore.save(next)
        // A changed source closes the adoption lifecycle with SourceChanged and drops the shown
        // candidates and their saved snapshot.
        if (candidates.isNotEmpty()) {
            closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.SourceChanged)
            candidates = emptyList()
            openingGenerationId = null
            candidateSnapshotStore.clear()
        }
        // The reset also clears any notice or error from the previous source.
        uiState = OpeningGenerationUiState()
        renderIfCurrent()
    }

    // ---- Generation ----

    private fun toggleOpeningGeneration(hostContext: FeatureHostContext) {
        if (uiState.isGenerating) {
            stopOpeningGeneration()
            // Stopping closes the lifecycle as GenerationStopped; the shown candidates are left in
            // place.
            closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.GenerationStopped)
            renderIfCurrent()
        } else {
            // The previous lifecycle is closed with Reset first, and the lineage it returns
            // becomes the previous lineage of the new generation.
            startOpeningGeneration(hostContext, OpeningAdoptionGenerationCause.Initial, closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.Reset))
        }
    }

    private fun stopOpeningGeneration() {
        // A no-op when not generating, so exit and editor rotation can call it unconditionally.
        if (!uiState.isGenerating) return
        // Advancing first makes the upload completion and any later frames from the old request
        // fail their sequence check.
        openingSequence.advance()
        activeSocket?.cancel()
        activeSocket = null
        isReadingImage = false
        uiState = OpeningGenerationUiState()
    }

    /**
     * Uploads the selected screenshots as assets on the worker and opens the opening-lines stream
     * for them. Frames and failures come back through OpeningWebSocketListener on the main thread.
     */
    internal fun startOpeningGeneration(
        token: FeatureHostContext,
        cause: OpeningAdoptionGenerationCause,
        previous: OpeningAdoptionLineage?,
    ) {
        // Nothing happens for a stale host context.
        if (!featureHost.isCurrent(token)) return
        // The selection is captured here, so the worker uploads the images as they were at start
        // even if the selection changes meanwhile.
        val request = selection
        val sourceToken = request.sourceToken
        if (sourceToken == null) {
            showOpeningNotice("先添加截图", error = true)
            return
        }
        // A socket from an earlier request is cancelled before the new sequence begins.
        activeSocket?.cancel()
        activeSocket = null
        // This token fences every result of this request.
        val sequence = openingSequence.advance()
        pendingGenerationCause = cause
        pendingPreviousLineage = previous
        // Old candidates and streamed text are cleared right away, so the overlay shows the
        // generating state for the new request.
        candidates = emptyList()
        streamingTexts = emptyMap()
        openingGenerationId = null
        uiState = OpeningGenerationPlan.started()
        isReadingImage = true
        // A new request id per generation; it becomes part of the lineage once the Started frame
        // gives a generation id.
        val adoptionRequestId = UUID.randomUUID().toString()
        val listener = OpeningWebSocketListener(this, sequence, token, sourceToken, request.revision, adoptionRequestId)
        renderIfCurrent()
        worker.execute {
            // Everything that can fail on the worker, including a missing session, ends in the
            // failure branch.
            val started = runCatching {
                val session = resolveSessionForApi() ?: throw ApiError.AuthenticationRequired(null, "请先在 App 里登录")
                // One batch id groups this run's assets and prefixes the ids of its requests.
                val batchId = "android-opening-${UUID.randomUUID()}"
                val assetIds = uploadScreenshots(session, batchId, request.uris)
                ScreenshotOpeningWebSocketClient(
                    baseUrl = backendEnvironment().defaultBaseUrl,
                    clientBuildMetadata = clientBuildMetadataProvider(),
                    onUpgradeRequired = { upgrade -> mainHandler.post { handleImeUpgradeRequired(upgrade) } },
                ).start(session, assetIds.first(), OpeningStartFramePlan.frame("$batchId-generate", batchId, assetIds), listener)
            }
            mainHandler.post {
                started.onSuccess { socket ->
                    if (openingSequence.isCurrent(sequence)) {
                        isReadingImage = false
                        activeSocket = socket
                        renderIfCurrent()
                    } else {
                        socket.cancel()
                    }
                }.onFailure { error -> listener.onFailure(error) }
            }
        }
    }

    private fun uploadScreenshots(session: AuthSession, batchId: String, uris: List<String>): List<String> {
        val compressed = mutableListOf<CompressedScreenshot>()
        try {
            // All images are compressed before any upload starts.
            uris.forEach { compressed += ScreenshotImageCompressor.compress(context, Uri.parse(it)) }
            val client = apiClient()
            // Each image is created, uploaded and completed in turn; the second image of batch B
            // uses the ids "B-2-create" and "B-2-complete".
            return compressed.mapIndexed { index, image ->
                val upload = client.createScreenshotAsset(
                    session,
                    CreateScreenshotAssetRequest("$batchId-${index + 1}-create", batchId, image.contentType, null, image.byteSize, image.width, image.height),
                )
                client.uploadScreenshotAsset(upload, image.file, image.contentType)
                client.completeScreenshotAsset(session, upload.assetId, "$batchId-${index + 1}-complete")
                upload.assetId
            }
        } finally {
            // The compressed files are deleted on success and on failure, including files
            // compressed before a later image failed.
            compressed.forEach { it.file.delete() }
        }
    }

    /**
     * A result belongs to the current request only if no start or stop happened since, generation
     * is still running, and the source token and selection revision are unchanged.
     */
    private fun acceptsOpeningRequest(
        requestSequence: AtomicGenerationEpoch.Token,
        requestSourceToken: String?,
        requestSelectionRevision: Int,
    ): Boolean = openingSequence.isCurrent(requestSequence) &&
        uiState.isGenerating &&
        selection.sourceToken == requestSourceToken &&
        selection.revision == requestSelectionRevision

    internal fun handleOpeningFrame(
        requestSequence: AtomicGenerationEpoch.Token,
        requestHostContext: FeatureHostContext,
        requestSourceToken: String?,
        requestSelectionRevision: Int,
        adoptionRequestId: String,
        frame: ScreenshotOpeningFrame,
    ) {
        // Frames of a stale request are dropped here, before any state changes.
        if (!acceptsOpeningRequest(requestSequence, requestSourceToken, requestSelectionRevision)) return
        when (frame) {
            is ScreenshotOpeningFrame.Started -> {
                // The generation id is stored before the lineage is built, so outcome reports keep
                // it even if the lineage is rejected.
                openingGenerationId = frame.generationId
                // An invalid lineage means no adoption is bound for this generation; candidates
                // still stream.
                val lineage = runCatching { OpeningAdoptionLineage(adoptionRequestId, frame.generationId) }.getOrNull() ?: return
                openingAdoptionLineage = lineage
                // The fence captures the epoch, the request's sequence token and its source, so
                // the bind step can be matched against the state when it runs.
                val fence = OpeningAdoptionBindFence(
                    openingAdoptionEpoch.current(),
                    requestSequence,
                    requestSelectionRevision,
                    requestSourceToken,
                    lineage,
                    adoptionReporterProvider(),
                )
                // The pending cause and previous lineage are read here, at the Started frame, not
                // when the request began.
                enqueueOpeningAdoptionPrepare(OpeningFramePrepare(fence, lineage, pendingGenerationCause, pendingPreviousLineage, this))
            }
            is ScreenshotOpeningFrame.Delta -> {
                // Deltas carry each candidate's next piece of text.
                streamingTexts = streamingTexts + frame.candidates.associate { it.candidateId to streamingTexts[it.candidateId].orEmpty() + it.text }
                uiState = OpeningGenerationPlan.withStreamingSnapshot(uiState, streamingTexts.values.filter { it.isNotBlank() })
                renderIfCurrent()
            }
            is ScreenshotOpeningFrame.Candidates -> {
                // A Candidates frame replaces every streamed text with its full texts.
                streamingTexts = frame.candidates.associate { it.candidateId to it.text }
                uiState = OpeningGenerationPlan.withStreamingSnapshot(uiState, frame.candidates.map { it.text })
                renderIfCurrent()
            }
            is ScreenshotOpeningFrame.Final -> finishOpeningGeneration(requestSourceToken, adoptionRequestId, frame)
            is ScreenshotOpeningFrame.Error -> handleOpeningFailure(
                requestSequence,
                requestHostContext,
                requestSourceToken,
                requestSelectionRevision,
                ApiError.Server(null, frame.code, frame.message, frame.retryable),
            )
        }
    }

    private fun finishOpeningGeneration(sourceToken: String?, adoptionRequestId: String, frame: ScreenshotOpeningFrame.Final) {
        // Blank candidates are dropped and at most CANDIDATE_SLOT_COUNT are kept.
        val shown = frame.candidates.filter { it.text.isNotBlank() }.take(OpeningOverlaySpec.CANDIDATE_SLOT_COUNT)
        // Closes the socket with the normal closure code 1000.
        activeSocket?.close(1_000, "done")
        activeSocket = null
        isReadingImage = false
        streamingTexts = emptyMap()
        // A Final frame without a generation id keeps the one from the Started frame.
        frame.generationId?.let { openingGenerationId = it }
        // With no usable candidate or no source token, the retry notice is shown without the
        // membership button and the lifecycle closes as GenerationFailed.
        if (shown.isEmpty() || sourceToken == null) {
            uiState = OpeningGenerationPlan.error(OPENING_ADOPTION_RETRY_NOTICE).copy(canOpenMembership = false)
            closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.GenerationFailed)
            renderIfCurrent()
            return
        }
        uiState = OpeningGenerationUiState()
        candidates = shown
        // Saved before the adoption commit and without the committed flag; a recorded impression
        // later saves it again with its resume binding.
        candidateSnapshotStore.save(
            OpeningCandidateSnapshot(sourceToken = sourceToken, requestId = adoptionRequestId, generationId = openingGenerationId, candidates = shown),
        )
        // Only published when the Started frame produced a lineage.
        openingAdoptionLineage?.let { lineage ->
            // Queued behind the generation bind, so its lease is known by the time this runs.
            enqueueOpeningAdoptionPrepare { finish -> publishFinalGeneration(lineage, shown, sourceToken, finish) }
        }
        renderIfCurrent()
    }

    private fun publishFinalGeneration(
        lineage: OpeningAdoptionLineage,
        shown: List<ScreenshotOpeningCandidate>,
        sourceToken: String,
        finish: () -> Unit,
    ) {
        // The generation lease must belong to this lineage, and a reporter, a document identity
        // and an unchanged lineage are required; otherwise the job just finishes.
        val lease = openingAdoptionGeneration?.takeIf { it.lineage == lineage }
        val reporter = openingAdoptionReporterBinding
        val identity = currentEditorDocumentIdentity()
        if (lease == null || reporter == null || identity == null || openingAdoptionLineage != lineage) {
            finish()
            return
        }
        // The fence snapshots the shown candidates, so acceptsOpeningAdoptionFinalFence can later
        // detect that they changed.
        val fence = OpeningAdoptionFinalFence(reporter, lease, lineage, adoptionCandidates(shown))
        val proof = OpeningAdoptionResumeProof(sourceToken, OpeningAdoptionHostFenceProof.Unobservable, identity)
        // The finish callback is handed on, so that step decides when the queue moves on.
        FinalGenerationPublish(fence, lease, proof, this, shown, lineage, sourceToken).invoke(finish)
    }

    internal fun handleOpeningFailure(
        requestSequence: AtomicGenerationEpoch.Token,
        requestHostContext: FeatureHostContext,
        requestSourceToken: String?,
        requestSelectionRevision: Int,
        error: Throwable,
    ) {
        // Stale failures are dropped, including a close that arrives after a Final frame has
        // already been handled.
        if (!acceptsOpeningRequest(requestSequence, requestSourceToken, requestSelectionRevision)) return
        activeSocket?.cancel()
        activeSocket = null
        isReadingImage = false
        streamingTexts = emptyMap()
        // A failed generation closes the adoption lifecycle as GenerationFailed.
        closeOpeningAdoptionLifecycle(OpeningAdoptionLifecycleCloseReason.GenerationFailed)
        // Only a server error whose code requires membership shows the membership button;
        // transport errors and early closes never do.
        val code = (error as? ApiError.Server)?.code
        uiState = OpeningGenerationPlan.error(error.message.orEmpty())
            .copy(canOpenMembership = code != null && OpeningGenerationPlan.requiresMembership(code))
        renderIfCurrent()
    }

    // ---- Candidates ----

    /**
     * Inserts the candidate, replacing the previously inserted one while the editor still ends
     * with it; the insert is reported to adoption with its host result.
     */
    private fun insertOpeningCandidate(hostContext: FeatureHostContext, candidate: ScreenshotOpeningCandidate) {
        // Inserts are ignored while generating.
        if (uiState.isGenerating) return
        featureHost.submit(hostContext, HostAction.ReadSurroundingText(OPENING_HOST_TEXT_READ_LIMIT, 0)) { read ->
            if (!featureHost.isCurrent(hostContext)) return@submit
            val before = ((read as? CommandResult.Applied)?.payload as? CommandPayload.SurroundingText)?.beforeCursor
            // The plan decides from the candidate text, the punctuation mode, the last inserted
            // text and the text before the cursor whether to insert, replace the previous insert
            // or reject.
            val plan = OpeningCandidateInsertionPlan.plan(candidate.text, selectedPunctuationMode(), lastInsertedCandidateText, before)
            val commit = plan.commitText
            when (plan.decision) {
                OpeningCandidateInsertionDecision.RejectBlankCandidate -> return@submit showOpeningNotice("这句开场白是空的", error = true)
                OpeningCandidateInsertionDecision.RejectStaleHostText -> {
                    // When the editor no longer matches what was inserted, the remembered insert
                    // is forgotten, so neither send nor split send works from it.
                    clearLastInsertedOpeningSplitSendContext()
                    return@submit showOpeningNotice("聊天框变了，请重新选择", error = true)
                }
                OpeningCandidateInsertionDecision.Insert, OpeningCandidateInsertionDecision.ReplacePrevious -> Unit
            }
            // A plan without commit text writes nothing.
            if (commit == null) return@submit
            val previous = plan.deleteBeforeCommitText
            // With a previous insert the write is conditional: the host replaces the suffix only
            // if the editor still ends with that text.
            val action = if (previous != null) HostAction.ReplaceSuffixIfMatches(previous, commit) else HostAction.CommitText(commit)
            val admitted = featureHost.submit(hostContext, action) { result ->
                val written = result is CommandResult.Applied &&
                    (result.payload as? CommandPayload.ConditionalWrite)?.written != false
                if (written) {
                    lastInsertedCandidate = candidate
                    lastInsertedCandidateText = plan.nextInsertedCandidateText
                } else {
                    showOpeningNotice("插入失败，请重试", error = true)
                }
                reportOpeningCandidateInsert(
                    candidate,
                    commit,
                    previous != null,
                    when {
                        // An applied but unwritten write and a rejection both report Failed; any
                        // other result reports Unknown.
                        written -> OpeningAdoptionInsertTerminal.Applied
                        result is CommandResult.Rejected || result is CommandResult.Applied -> OpeningAdoptionInsertTerminal.Failed
                        else -> OpeningAdoptionInsertTerminal.Unknown
                    },
                )
                renderIfCurrent()
            }
            // A write the host does not admit shows the failure notice and is not reported to
            // adoption.
            if (!admitted) showOpeningNotice("插入失败，请重试", error = true)
        }
    }

    private fun reportOpeningCandidateInsert(
        candidate: ScreenshotOpeningCandidate,
        insertedText: String,
        replacedPrevious: Boolean,
        terminal: OpeningAdoptionInsertTerminal,
    ) {
        // An insert is only reported with a reporter, a committed presentation, a lineage and a
        // candidate id found in the shown list.
        val reporter = openingAdoptionReporterBinding ?: return
        val presentation = openingAdoptionPresentation ?: return
        val lineage = openingAdoptionLineage ?: return
        val adoptionCandidate = adoptionCandidates(candidates).firstOrNull { it.id == candidate.candidateId } ?: return
        // Fresh random content and revision ids are generated for each insert, with lifecycle
        // revision 1.
        val content = ProductContentSnapshot(
            content = ProductContentReference(
                contentId = "android-opening-content-${UUID.randomUUID()}",
                revisionId = "android-opening-final-${UUID.randomUUID()}",
            ),
            lifecycleRevision = 1L,
        )
        // Queued behind any pending publish, with a new identity-only fence for this insert.
        enqueueOpeningAdoptionPrepare(
            OpeningCandidateInsertRunner(
                reporter,
                OpeningAdoptionInsertFence(),
                presentation,
                lineage,
                adoptionCandidate,
                insertedText,
                replacedPrevious,
                content,
                this,
                terminal,
            ),
        )
    }

    /** A tap on send performs the editor's action on the inserted line. */
    private fun sendOpeningCandidate(hostContext: FeatureHostContext) {
        // Send needs an inserted line; without one only the notice is shown.
        if (lastInsertedCandidateText == null) {
            showOpeningNotice("先选择一句开场白", error = true)
            return
        }
        // Performs the editor action id reported by currentEditorActionProvider.
        featureHost.submit(hostContext, HostAction.PerformEditorAction(currentEditorActionProvider())) { result ->
            if (result !is CommandResult.Applied) {
                showOpeningNotice("发送失败，请重试", error = true)
                return@submit
            }
            // Claimed before the inserted context is cleared, because the claim reads the last
            // inserted candidate.
            val outcome = claimOpeningLifecycleOutcome("direct_sent")
            clearLastInsertedOpeningSplitSendContext()
            // The overlay is left before the report is dispatched on the worker.
            exitToTypingMode(hostContext)
            outcome?.let(::dispatchOpeningOutcome)
        }
    }

    // ---- Rendering ----

    internal fun showOpeningNotice(message: String, error: Boolean) {
        // A notice replaces the subtitle and hides the membership button until the next state
        // reset.
        uiState = uiState.copy(noticeMessage = message, noticeIsError = error, canOpenMembership = false)
        renderIfCurrent()
    }

    private fun renderIfCurrent() {
        // Nothing is drawn before the first renderInto or after exit.
        val hostContext = renderedHostContext ?: return
        if (featureHost.isCurrent(hostContext)) renderOverlayContent()
    }

    internal fun renderInto(hostContext: FeatureHostContext) {
        // A stale or wrong context throws instead of drawing.
        require(hostContext.surface.overlay == OverlaySurface.Opening && featureHost.isCurrent(hostContext)) {
            "Opening overlay rendered with a stale interaction capability"
        }
        // Remembered so asynchronous updates can re-render into the same interaction.
        renderedHostContext = hostContext
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), 0, dp(6), dp(4))
            addView(overlayHeader(hostContext), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))
            addView(noticeRow(hostContext), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The body depends on whether a source is selected and whether candidates are shown.
            val body = when (OpeningOverlaySpec.actionCardMode(!selection.isEmpty, candidates.isNotEmpty())) {
                OpeningActionCardMode.Picker -> pickerCard(hostContext)
                OpeningActionCardMode.SourceSelected -> sourceCard(hostContext)
                OpeningActionCardMode.HiddenForResults -> resultCard(hostContext)
            }
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(OpeningOverlaySpec.SUBTITLE_ACTION_SPACING_DP) })
        }
        overlayContainer.addView(panel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun setClick(view: View, hostContext: FeatureHostContext, action: (FeatureHostContext) -> Unit) {
        // Clicks from a panel drawn for an older interaction do nothing.
        view.setOnClickListener { if (featureHost.isCurrent(hostContext)) action(hostContext) }
    }

    private fun label(text: String, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        AkUi.text(context, text, sizeSp, color, if (bold) Typeface.BOLD else Typeface.NORMAL)

    private fun noticeRow(hostContext: FeatureHostContext): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val notice = uiState.noticeMessage
        // Without a notice the subtitle is shown, which depends on whether a line has been
        // inserted.
        val text = notice ?: OpeningOverlaySpec.subtitle(lastInsertedCandidate != null)
        // Only error notices are drawn in the danger color.
        val color = if (notice != null && uiState.noticeIsError) uiColors.DANGER else uiColors.KEYBOARD_MUTED
        addView(label(text, 12f, color).apply { maxLines = 2 }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (uiState.canOpenMembership) {
            addView(label("开通会员", 12f, uiColors.ACCENT, bold = true).apply {
                setPadding(dp(8), dp(4), dp(8), dp(4))
                setClick(this, hostContext) { openMembershipOverlay(KeyboardMembershipSource.OpeningInsufficientCredits) }
            })
        }
    }

    private fun actionButton(text: String, primary: Boolean, enabled: Boolean): FrameLayout = FrameLayout(context).apply {
        isEnabled = enabled
        // Disabled buttons are drawn at half opacity.
        alpha = if (enabled) 1f else 0.5f
        background = with(AkUi) {
            context.buttonBackground(
                if (primary) uiColors.ACCENT else uiColors.KEYBOARD_CARD,
                if (primary) uiColors.ACCENT_PRESSED else uiColors.KEYBOARD_CARD_PRESSED,
                10,
            )
        }
        addView(
            label(text, 14f, if (primary) uiColors.ON_ACCENT else uiColors.KEYBOARD_INK, bold = true).apply { gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
    }

    private fun pickerCard(hostContext: FeatureHostContext): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Source buttons are disabled while generating or while the upload is still running.
        val enabled = !uiState.isGenerating && !isReadingImage
        OpeningOverlaySpec.pickerActions.forEachIndexed { index, action ->
            val button = actionButton(action.label, primary = false, enabled = enabled)
            // The "upload" action opens the picker; every other picker action reads the clipboard.
            val onClick: (FeatureHostContext) -> Unit = if (action.id == "upload") ::openScreenshotPicker else ::readOpeningClipboardImage
            setClick(button, hostContext, OpeningIconActionClick(enabled, onClick))
            addView(button, LinearLayout.LayoutParams(0, dp(OpeningOverlaySpec.ACTION_CARD_HEIGHT_DP), 1f).apply {
                if (index > 0) leftMargin = dp(OpeningOverlaySpec.SELECTED_ACTION_SPACING_DP)
            })
        }
    }

    private fun sourceCard(hostContext: FeatureHostContext): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Thumbnails and source buttons are disabled while generating or reading images.
        val busy = uiState.isGenerating || isReadingImage
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            selection.images.forEach { image ->
                addView(thumbnailTile(hostContext, image.id, image.uri, enabled = !busy), LinearLayout.LayoutParams(
                    dp(OpeningOverlaySpec.THUMBNAIL_SIZE_DP),
                    dp(OpeningOverlaySpec.THUMBNAIL_SIZE_DP),
                ).apply { rightMargin = dp(OpeningOverlaySpec.PHOTO_STRIP_SPACING_DP) })
            }
            // Upload and paste buttons are only offered while slots remain.
            if (!selection.isFull) {
                val upload = actionButton("+", primary = false, enabled = !busy)
                setClick(upload, hostContext, OpeningSmallUploadButtonAction(upload, this@OpeningOverlayController))
                addView(upload, LinearLayout.LayoutParams(dp(OpeningOverlaySpec.SMALL_BUTTON_HEIGHT_DP), dp(OpeningOverlaySpec.SMALL_BUTTON_HEIGHT_DP)).apply {
                    rightMargin = dp(OpeningOverlaySpec.PHOTO_STRIP_SPACING_DP)
                })
                val clipboard = actionButton("粘贴", primary = false, enabled = !busy)
                setClick(clipboard, hostContext, OpeningSmallClipboardButtonAction(clipboard, this@OpeningOverlayController))
                addView(clipboard, LinearLayout.LayoutParams(dp(OpeningOverlaySpec.SMALL_BUTTON_HEIGHT_DP), dp(OpeningOverlaySpec.SMALL_BUTTON_HEIGHT_DP)))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(OpeningOverlaySpec.PHOTO_STRIP_HEIGHT_DP)))
        // Streamed texts are shown as preview rows while generating.
        if (uiState.isGenerating) {
            OpeningGenerationPlan.streamingPreviewRows(uiState).forEach { row ->
                addView(label(row, 13f, uiColors.KEYBOARD_MUTED).apply { maxLines = 1 })
            }
        }
        // Disabled while images are being read, unless generation is running, so the button can
        // still stop a run during the upload.
        val generate = actionButton(OpeningOverlaySpec.generateTitle(uiState.isGenerating), primary = true, enabled = !isReadingImage || uiState.isGenerating)
        setClick(generate, hostContext, ::toggleOpeningGeneration)
        addView(generate, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(OpeningOverlaySpec.PRIMARY_BUTTON_HEIGHT_DP)).apply {
            topMargin = dp(OpeningOverlaySpec.ACTION_CONTENT_SPACING_DP)
        })
    }

    private fun thumbnailTile(hostContext: FeatureHostContext, imageId: String, uri: String, enabled: Boolean): View = FrameLayout(context).apply {
        background = with(AkUi) { context.roundedDrawable(uiColors.KEYBOARD_CARD, 8) }
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            thumbnail(imageId, uri)?.let(::setImageBitmap)
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Remove controls are only added while the strip is enabled.
        if (enabled) {
            setClick(this, hostContext, OpeningThumbnailTileRemoval(imageId, this@OpeningOverlayController))
            addView(label("×", 14f, uiColors.ON_DARK, bold = true).apply {
                gravity = Gravity.CENTER
                background = with(AkUi) { context.roundedDrawable(uiColors.SHADOW, 10) }
                setClick(this, hostContext, OpeningThumbnailNestedRemoval(imageId, this@OpeningOverlayController))
            }, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP or Gravity.END))
        }
    }

    /** The cached thumbnail, or null while it is decoded on the worker (a render follows). */
    private fun thumbnail(imageId: String, uri: String): Bitmap? {
        // A cache hit is returned right away.
        thumbnails[imageId]?.let { return it }
        // Set.add returns false when a decode is already running, so a second render waits for it.
        if (!thumbnailsLoading.add(imageId)) return null
        val sizePx = dp(OpeningOverlaySpec.THUMBNAIL_SIZE_DP)
        worker.execute {
            // A failed decode gives null and is not cached; the id leaves the loading set, so a
            // later render tries again.
            val bitmap = runCatching { decodeThumbnail(Uri.parse(uri), sizePx) }.getOrNull()
            mainHandler.post {
                thumbnailsLoading.remove(imageId)
                if (bitmap != null) {
                    thumbnails[imageId] = bitmap
                    // Re-renders so the new thumbnail appears.
                    renderIfCurrent()
                }
            }
        }
        return null
    }

    private fun decodeThumbnail(uri: Uri, sizePx: Int): Bitmap? {
        // The first pass reads only the image bounds, without decoding pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The sample doubles while half the shorter side at the next size is still at least the
        // target; 1080×2400 at 160 px gives 540 and 270 (sample 4), then 135 stops, so it decodes
        // at 270×600.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePx) sample *= 2
        return context.contentResolver.openInputStream(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }

    private fun resultCard(hostContext: FeatureHostContext): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        candidates.forEach { candidate ->
            val selected = lastInsertedCandidate?.candidateId == candidate.candidateId
            addView(label(candidate.text, 14f, uiColors.KEYBOARD_INK).apply {
                maxLines = 2
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                background = with(AkUi) {
                    context.buttonBackground(if (selected) uiColors.ACCENT_SOFT else uiColors.KEYBOARD_CARD, uiColors.KEYBOARD_CARD_PRESSED, 10)
                }
                setClick(this, hostContext) { insertOpeningCandidate(it, candidate) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(OpeningOverlaySpec.RESULT_CANDIDATE_ROW_HEIGHT_DP)).apply {
                bottomMargin = dp(OpeningOverlaySpec.RESULT_CANDIDATE_ROW_GAP_DP)
            })
        }
        // A weighted spacer pushes the action row to the bottom of the card.
        addView(View(context), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            OpeningOverlaySpec.resultActions.forEachIndexed { index, action ->
                val params = LinearLayout.LayoutParams(0, dp(OpeningOverlaySpec.PRIMARY_BUTTON_HEIGHT_DP), 1f).apply {
                    if (index > 0) leftMargin = dp(OpeningOverlaySpec.SELECTED_ACTION_SPACING_DP)
                }
                // "regenerate" is wired to regeneration; every other result action becomes the
                // send button.
                if (action.id == "regenerate") {
                    val enabled = !uiState.isGenerating
                    val button = actionButton(action.label, primary = false, enabled = enabled)
                    setClick(button, hostContext, OpeningResultActionClick(enabled, this@OpeningOverlayController))
                    addView(button, params)
                } else {
                    // Send is enabled only with an inserted line, an editor action of
                    // IME_ACTION_SEND and no generation running.
                    val enabled = OpeningOverlaySpec.resultSendEnabled(
                        lastInsertedCandidate != null,
                        currentEditorActionProvider() == EditorInfo.IME_ACTION_SEND,
                        uiState.isGenerating,
                    )
                    val button = actionButton(action.label, primary = true, enabled = enabled)
                    installOpeningSendGesture(button, enabled, hostContext)
                    addView(button, params)
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A tap sends the inserted line; a long press opens its split-send preview, which an upward
     * drag past the cancel threshold cancels on release.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun installOpeningSendGesture(button: View, enabled: Boolean, hostContext: FeatureHostContext) {
        // A disabled send button gets no touch handling at all.
        if (!enabled) {
            button.setOnTouchListener(null)
            return
        }
        // These holders are shared by the touch listener, the long-press runnable and the helper
        // classes, so all of them see the same press state.
        val gestureOwner = Ref.ObjectRef<SplitSendGestureOwner?>()
        val expectedPreview = Ref.ObjectRef<SplitSendPreviewState?>()
        val splitPreviewActive = Ref.BooleanRef()
        val latestTranslationYDp = Ref.FloatRef()
        var downRawX = 0f
        var downRawY = 0f
        var longPressed = false
        val longPress = Runnable {
            val owner = gestureOwner.element ?: return@Runnable
            // Skipped when it already fired, when the button was released, or when this press no
            // longer owns the gesture.
            if (longPressed || !button.isPressed || !ownsExactGesture(gestureOwner, this, hostContext, expectedPreview)) return@Runnable
            longPressed = true
            // The shared gesture starts at the down position with zero horizontal translation and
            // the latest vertical one.
            splitSendCoordinator().setActiveSplitSendGestureState(ActiveSplitSendGesture(owner, downRawX, downRawY, 0f, latestTranslationYDp.element))
            beginOpeningSplitSendPreview(
                hostContext,
                owner,
                OpeningSendGestureLongPressPreview(expectedPreview, splitPreviewActive, gestureOwner, this, hostContext, latestTranslationYDp),
            )
        }
        button.setOnTouchListener { view, event ->
            val density = context.resources.displayMetrics.density
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A stale context returns false, so the press is not consumed.
                    if (!featureHost.isCurrent(hostContext)) return@setOnTouchListener false
                    // Keeps parent views from taking the touch stream during a drag.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    view.isPressed = true
                    downRawX = event.rawX
                    downRawY = event.rawY
                    latestTranslationYDp.element = 0f
                    // Per-press state is reset, so nothing from the previous press carries over.
                    longPressed = false
                    expectedPreview.element = null
                    splitPreviewActive.element = false
                    // A new owner object per press; every ownership check compares it by identity.
                    val owner = SplitSendGestureOwner()
                    gestureOwner.element = owner
                    activeOpeningGestureOwner = owner
                    // Any earlier pending long press is removed before this press schedules its
                    // own.
                    mainHandler.removeCallbacks(longPress)
                    mainHandler.postDelayed(longPress, OPENING_SEND_LONG_PRESS_MS)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!ownsExactGesture(gestureOwner, this, hostContext, expectedPreview)) return@setOnTouchListener false
                    // Vertical drag in dp from the down point; 60 px upward at density 3 gives -20
                    // dp.
                    latestTranslationYDp.element = (event.rawY - downRawY) / density
                    if (splitPreviewActive.element) {
                        val splitSend = splitSendCoordinator()
                        // The shared gesture is only updated while its owner is still this press.
                        splitSend.currentActiveSplitSendGesture()?.takeIf { it.owner === gestureOwner.element }?.let {
                            splitSend.setActiveSplitSendGestureState(
                                it.copy(latestTranslationXDp = (event.rawX - downRawX) / density, latestTranslationYDp = latestTranslationYDp.element),
                            )
                        }
                        updateOwnedPreviewCancellation(gestureOwner, expectedPreview, this, latestTranslationYDp, hostContext)
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Releasing or cancelling before the long-press delay prevents the preview.
                    mainHandler.removeCallbacks(longPress)
                    view.isPressed = false
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    val owner = gestureOwner.element
                    val owns = ownsExactGesture(gestureOwner, this, hostContext, expectedPreview)
                    val preview = expectedPreview.element
                    val released = event.actionMasked == MotionEvent.ACTION_UP
                    // The preview path applies only while this press owns the gesture, the preview
                    // is active and a preview is expected.
                    if (owns && owner != null && splitPreviewActive.element && preview != null) {
                        // A system cancel leaves the preview and its shared gesture to the preview overlay.
                        if (released && SplitSendGesturePlan.isCancelling(latestTranslationYDp.element)) {
                            // Only a release with the drag past the cancel threshold cancels the
                            // preview.
                            splitSendCoordinator().cancelSplitSendPreview(preview, owner)
                        }
                        // The shared gesture is cleared only on release.
                        withdrawGestureOwner(gestureOwner, this, released)
                    } else {
                        withdrawGestureOwner(gestureOwner, this, true)
                        // A tap sends only on ACTION_UP, while owning the press, and when the long
                        // press never fired; a long press that produced no preview sends nothing.
                        if (owns && released && !longPressed) sendOpeningCandidate(hostContext)
                    }
                    true
                }
                else -> false
            }
        }
    }
}
