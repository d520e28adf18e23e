/*
 * Drives the split-send preview overlay and the host protocol that sends its segments one by one.
 * The overlay's buttons and touch gestures either close the preview, settling adoption reporting,
 * or register an ActiveSplitSendRun with a fresh generation token. A run moves through phase
 * objects: an optional preflight read, a segment write, a delayed Return, a delayed read-back,
 * then the next segment, completion or rollback. Each run host call goes through submitRunAction,
 * and replies and timers re-check the run's token, phase identity, host context and mode.
 * Per-source behaviour comes from SplitSendSourceStrategy objects. Host restarts suspend a run
 * with a deadline and reattach it after checking the editor text.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.HelpReplyGenerationUiState
import ai.prileno.keyboard.app.KeyboardInputMode
import ai.prileno.keyboard.app.PhraseItemSplitSendGesturePlan
import ai.prileno.keyboard.app.PhraseItemSplitSendReleaseAction
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.app.SplitSendGesturePlan
import ai.prileno.keyboard.app.SplitSendPreviewMode
import ai.prileno.keyboard.app.SplitSendPreviewSource
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.SplitSendReturnVerification
import ai.prileno.keyboard.app.SplitSendTimingPlan
import ai.prileno.keyboard.app.adoption.AdoptionCaptureDispatcher
import ai.prileno.keyboard.app.helpreply.LocalHelpReplyAttemptIdentity
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Host access, controllers and UI look all come in through the constructor. renderOverlayContent
 * is called after state changes that should redraw the overlay. exitToTypingMode is called once a
 * send completes.
 */
internal class SplitSendCoordinator(
    private val context: Context,
    internal val mainHandler: Handler,
    internal val featureHost: FeatureHost,
    internal val helpReplyController: HelpReplyOverlayController,
    internal val openingController: OpeningOverlayController,
    private val phraseController: PhraseLibraryOverlayController,
    internal val renderOverlayContent: () -> Unit,
    private val exitToTypingMode: (FeatureHostContext) -> Unit,
    private val overlayContainerProvider: () -> LinearLayout,
    private val isPhraseLibraryMode: () -> Boolean,
    private val isScreenshotOpeningMode: () -> Boolean,
    private val isHelpReplyMode: () -> Boolean,
    private val overlayCardBackgroundProvider: (Boolean, Int) -> StateListDrawable,
    private val functionBackgroundProvider: (Boolean) -> GradientDrawable,
    private val chipBackgroundProvider: (Boolean) -> StateListDrawable,
    private val helpReplyAdoptionReporterProvider: () -> AdoptionCaptureDispatcher<ImeAdoptionReporter>,
    private val openingAdoptionReporterProvider: () -> AdoptionCaptureDispatcher<ImeAdoptionReporter>,
) {

    /**
     * Preflight settings for one source. maxChars bounds the text read before the cursor, and
     * mismatchMessage is shown when that text no longer ends with the original text.
     * clearInsertedContext runs just before that notice.
     */
    internal class SplitSendHostVerification(
        val mismatchMessage: String,
        val maxChars: Int,
        val clearInsertedContext: () -> Unit,
    )

    /**
     * Per-source hooks. A null hostVerification skips the preflight read. The claim hook returns a
     * publication to run after a normal completion. The transfer hook returns one that
     * prepareHostRestart stores on the run, so it survives the restart.
     */
    internal interface SplitSendSourceStrategy {
        val owningMode: KeyboardInputMode
        val hostVerification: SplitSendHostVerification?
        fun isCurrentMode(): Boolean
        fun showFailureNotice(message: String)
        fun claimSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)?
        fun completeSendLocally(preview: SplitSendPreviewState)
        fun onSegmentRolledBack(originalText: String)
        fun transferSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)?
    }

    /**
     * The preview currently shown. The click and gesture handlers compare their captured preview
     * against this field by identity to decide whether it is still live.
     */
    private var splitSendPreview: SplitSendPreviewState? = null
    /**
     * At most one gesture exists at a time. Owner identity ties touch events to the gesture they
     * started, and a new ACTION_DOWN on the send button replaces any previous gesture.
     */
    private var activeSplitSendGesture: ActiveSplitSendGesture? = null
    /**
     * Generation counter. A run's runId comes from advance(), and the run counts as registered
     * only while isCurrent accepts that token. Paths that drop a preview or a run without retiring
     * it advance the counter instead.
     */
    private val splitSendSequence = AtomicGenerationEpoch()
    /**
     * The single run allowed to issue host actions. It is set only in finishSplitSendPreview and
     * cleared by retiring, by cancelling, and by the restart abandon path.
     */
    private var activeSplitSendRun: ActiveSplitSendRun? = null

    private val uiColors: AkUi.Palette
        get() = AkUi.palette(context)

    private val overlayContainer: LinearLayout
        get() = overlayContainerProvider()

    /**
     * Phrase-library previews have no adoption reporter, so closing or cancelling them settles
     * nothing.
     */
    private fun adoptionReporterFor(source: SplitSendPreviewSource): AdoptionCaptureDispatcher<ImeAdoptionReporter>? =
        when (source) {
            SplitSendPreviewSource.HelpReply -> helpReplyAdoptionReporterProvider()
            SplitSendPreviewSource.ScreenshotOpening -> openingAdoptionReporterProvider()
            SplitSendPreviewSource.PhraseLibrary -> null
        }

    /**
     * Help-reply previews whose attempt id LocalHelpReplyAttemptIdentity reports as local are kept
     * out of adoption settlement in both the finish and the cancel paths.
     */
    private fun isLocalHelpReplyPreview(preview: SplitSendPreviewState): Boolean =
        preview.source == SplitSendPreviewSource.HelpReply &&
            preview.attemptId != null &&
            LocalHelpReplyAttemptIdentity.isLocalAttemptId(preview.attemptId)

    internal fun currentSplitSendPreview(): SplitSendPreviewState? = splitSendPreview

    /**
     * The setters replace state directly, without advancing the generation or touching the active
     * run.
     */
    internal fun setSplitSendPreviewState(value: SplitSendPreviewState?) {
        splitSendPreview = value
    }

    internal fun currentActiveSplitSendGesture(): ActiveSplitSendGesture? = activeSplitSendGesture

    internal fun setActiveSplitSendGestureState(value: ActiveSplitSendGesture?) {
        activeSplitSendGesture = value
    }

    /**
     * Returns the new token so finishSplitSendPreview can use it as the run id; the other callers
     * discard it.
     */
    private fun advanceSplitSendSequence(): AtomicGenerationEpoch.Token {
        return splitSendSequence.advance()
    }

    /**
     * True only when a run is stored and its token is still current; a stored run whose token has
     * been superseded does not count.
     */
    internal fun isSplitSendInFlight(): Boolean {
        return activeSplitSendRun?.let { splitSendSequence.isCurrent(it.runId) } == true
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.75, 58 dp gives 159.5 + 0.5 = 160 px.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun overlayCardBackground(selected: Boolean, radiusDp: Int): StateListDrawable =
        overlayCardBackgroundProvider(selected, radiusDp)

    private fun functionBackground(selected: Boolean): GradientDrawable =
        functionBackgroundProvider(selected)

    private fun chipBackground(selected: Boolean): StateListDrawable =
        chipBackgroundProvider(selected)

    /**
     * No host verification, so a phrase send starts writing at once. There is no completion
     * publication to claim or transfer, and nothing to reset locally.
     */
    private val phraseLibrarySplitSendStrategy = object : SplitSendSourceStrategy {
        override val owningMode: KeyboardInputMode = KeyboardInputMode.Phrases
        override val hostVerification: SplitSendHostVerification? = null
        override fun isCurrentMode(): Boolean = isPhraseLibraryMode()
        override fun showFailureNotice(message: String) {
            phraseController.showPhraseNotice(message)
        }
        override fun claimSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)? = null
        override fun transferSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)? = null
        override fun completeSendLocally(preview: SplitSendPreviewState) = Unit
        override fun onSegmentRolledBack(originalText: String) = Unit
    }

    /**
     * Opening sends check up to 2048 characters before the cursor during preflight. Completion
     * publication is claimed from, or transferred through, the opening controller.
     */
    private val screenshotOpeningSplitSendStrategy = object : SplitSendSourceStrategy {
        override val owningMode: KeyboardInputMode = KeyboardInputMode.Opening
        override val hostVerification = SplitSendHostVerification(
            mismatchMessage = "聊天框变了，请重新选择",
            maxChars = 2048,
            clearInsertedContext = ScreenshotHostVerificationClear(this@SplitSendCoordinator),
        )
        override fun isCurrentMode(): Boolean = isScreenshotOpeningMode()
        override fun showFailureNotice(message: String) {
            openingController.showOpeningNotice(message, error = true)
        }
        override fun claimSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)? {
            return openingController.claimOpeningSplitSendOutcomePublication(preview)
        }
        // Wraps the opening controller's prepared completion so prepareHostRestart can keep it on
        // the run; the result is null when the controller has nothing to transfer.
        override fun transferSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)? {
            return openingController.transferOpeningSplitSendCompletion(preview)
                ?.let { prepared -> ScreenshotTransferCompletionPublication(this@SplitSendCoordinator, prepared) }
        }
        override fun completeSendLocally(preview: SplitSendPreviewState) {
            openingController.completeOpeningSplitSendLocally()
        }
        override fun onSegmentRolledBack(originalText: String) {
            openingController.onOpeningSplitSegmentRolledBack(originalText, null)
        }
    }

    /**
     * Help-reply sends check up to 2,000 characters during preflight. Local completion clears the
     * last inserted context and resets the UI state to a fresh HelpReplyGenerationUiState; no
     * publication is claimed or transferred.
     */
    private val helpReplySplitSendStrategy = object : SplitSendSourceStrategy {
        override val owningMode: KeyboardInputMode = KeyboardInputMode.HelpReply
        override val hostVerification = SplitSendHostVerification(
            mismatchMessage = "聊天框变了，请重新生成",
            maxChars = 2_000,
            clearInsertedContext = HelpReplyHostVerificationClear(this@SplitSendCoordinator),
        )
        override fun isCurrentMode(): Boolean = isHelpReplyMode()
        override fun showFailureNotice(message: String) {
            helpReplyController.showHelpReplyToast(message, error = true)
        }
        override fun claimSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)? = null
        override fun transferSendCompletionPublication(preview: SplitSendPreviewState): (() -> Unit)? = null
        override fun completeSendLocally(preview: SplitSendPreviewState) {
            helpReplyController.clearLastInsertedHelpReplySplitSendContext()
            helpReplyController.helpReplyUiState = HelpReplyGenerationUiState()
        }
        override fun onSegmentRolledBack(originalText: String) {
            helpReplyController.onSplitSegmentRolledBack(originalText)
        }
    }

    /**
     * Maps each preview source to its fixed strategy object, so the same instance answers for a
     * source across calls.
     */
    internal fun strategyFor(source: SplitSendPreviewSource): SplitSendSourceStrategy =
        when (source) {
            SplitSendPreviewSource.PhraseLibrary -> phraseLibrarySplitSendStrategy
            SplitSendPreviewSource.ScreenshotOpening -> screenshotOpeningSplitSendStrategy
            SplitSendPreviewSource.HelpReply -> helpReplySplitSendStrategy
        }

    /**
     * Returns the stored preview only when its source's mode is active; otherwise it returns null
     * and leaves the stored preview untouched.
     */
    internal fun splitSendPreviewForCurrentMode(): SplitSendPreviewState? {
        val preview = splitSendPreview ?: return null
        return preview.takeIf { strategyFor(it.source).isCurrentMode() }
    }

    /**
     * Lets a view drawn with the preview carry on a gesture that began elsewhere. The owner is
     * read from activeSplitSendGesture once, at install time. ACTION_DOWN is not consumed, so with
     * no active gesture at install, every move, up and cancel is ignored. The require throws
     * IllegalArgumentException when the preview is not the exact rendered one.
     */
    internal fun installSplitSendPreviewContinuation(
        view: View,
        renderedPreview: SplitSendPreviewState,
        hostContext: FeatureHostContext,
    ) {
        require(isExactRenderedSplitSendPreview(hostContext, renderedPreview)) {
            "Split-send continuation installed outside its exact preview render"
        }
        // Reassigned on each move, so later events compare against the newest cancellation state.
        var preview = renderedPreview
        val owner = activeSplitSendGesture?.owner
        view.isClickable = true
        view.setOnTouchListener { _, event ->
            if (!featureHost.isCurrent(hostContext)) return@setOnTouchListener false
            preview.let {
                when (event.actionMasked) {
                    MotionEvent.ACTION_MOVE -> {
                        if (owner == null) return@setOnTouchListener false
                        val activeGesture = updateActiveSplitSendGesture(owner, event) ?: return@setOnTouchListener false
                        // Moves re-render the overlay whenever the cancellation state changes. A
                        // null result ends handling of this event.
                        preview = updateSplitSendPreviewCancellation(
                            expectedPreview = preview,
                            expectedOwner = owner,
                            translationYDp = activeGesture.latestTranslationYDp,
                        ) ?: return@setOnTouchListener false
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (owner == null) return@setOnTouchListener false
                        val activeGesture = updateActiveSplitSendGesture(owner, event) ?: return@setOnTouchListener false
                        // Release maps the drag offsets to an action; the mode is passed as
                        // current and the item as not removed. Only CancelPreview drops the
                        // preview; every other action releases the gesture and leaves the preview
                        // shown.
                        when (
                            PhraseItemSplitSendGesturePlan.releaseAction(
                                isCurrentGesture = splitSendPreview === preview,
                                isCurrentMode = true,
                                isItemRemoved = false,
                                translationXDp = activeGesture.latestTranslationXDp,
                                translationYDp = activeGesture.latestTranslationYDp,
                            )
                        ) {
                            PhraseItemSplitSendReleaseAction.CancelPreview ->
                                cancelSplitSendPreview(preview, owner)
                            PhraseItemSplitSendReleaseAction.KeepPreview,
                            PhraseItemSplitSendReleaseAction.InsertItem,
                            PhraseItemSplitSendReleaseAction.None -> retireExactSplitSendGesture(owner)
                        }
                        true
                    }
                    // A system cancel drops the preview outright, whatever the drag offset.
                    MotionEvent.ACTION_CANCEL -> {
                        if (owner == null) return@setOnTouchListener false
                        cancelSplitSendPreview(preview, owner)
                        true
                    }
                    else -> return@setOnTouchListener false
                }
            }
        }
    }

    /**
     * Measures translations from the down point in dp. For example, rawY 300 px above the down
     * point at density 3 gives latestTranslationYDp -100. Returns null when the owner no longer
     * matches, and callers treat that as the end of the gesture.
     */
    private fun updateActiveSplitSendGesture(
        expectedOwner: SplitSendGestureOwner,
        event: MotionEvent,
    ): ActiveSplitSendGesture? {
        val active = activeSplitSendGesture
            ?.takeIf { it.owner === expectedOwner }
            ?: return null
        val density = context.resources.displayMetrics.density
        val updated = active.copy(
            latestTranslationXDp = (event.rawX - active.downRawX) / density,
            latestTranslationYDp = (event.rawY - active.downRawY) / density,
        )
        // Stores the copy only if the gesture object was not replaced in the meantime.
        if (activeSplitSendGesture !== active) return null
        activeSplitSendGesture = updated
        return updated
    }

    /**
     * Builds a new header, list and footer panel and adds it to the container. The require throws
     * IllegalArgumentException unless the caller passes the exact current preview under a current
     * host context and mode.
     */
    internal fun renderSplitSendPreviewOverlay(
        preview: SplitSendPreviewState,
        hostContext: FeatureHostContext,
    ) {
        require(isExactRenderedSplitSendPreview(hostContext, preview)) {
            "Split-send preview rendered outside its exact surface transaction"
        }
        val container = overlayContainer
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                splitSendPreviewHeader(preview, hostContext),
                LinearLayout.LayoutParams(-1, dp(58)),
            )
            // The list fills the space left between the fixed 58 dp header and footer, using
            // height 0 and weight 1. The scrollbar appears only above four segments.
            addView(
                ScrollView(context).apply {
                    isVerticalScrollBarEnabled = preview.segments.size > 4
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            preview.segments.forEachIndexed { index, segment ->
                                addView(
                                    splitSendSegmentRow(preview, index, segment, hostContext),
                                    LinearLayout.LayoutParams(-1, -2).apply {
                                        // Rows are 8 dp apart, with no gap above the first.
                                        topMargin = if (index == 0) 0 else dp(8)
                                    },
                                )
                            }
                            setPadding(dp(10), dp(8), dp(10), dp(8))
                        },
                        ViewGroup.LayoutParams(-1, -2),
                    )
                },
                LinearLayout.LayoutParams(-1, 0, 1f),
            )
            addView(
                splitSendPreviewFooter(preview, hostContext),
                LinearLayout.LayoutParams(-1, dp(58)),
            )
        }
        container.addView(panel, LinearLayout.LayoutParams(-1, -1))
    }

    /**
     * Title and count text switch on ReplyChoice mode. The close icon re-checks exactness at click
     * time and finishes the preview without sending.
     */
    private fun splitSendPreviewHeader(
        preview: SplitSendPreviewState,
        hostContext: FeatureHostContext,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(12), dp(10), 0)
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(context).apply {
                        text = if (preview.mode == SplitSendPreviewMode.ReplyChoice) "选择回复" else "分句发送"
                        textSize = 17f
                        setTypeface(Typeface.create(Typeface.DEFAULT, 600, false))
                        setTextColor(uiColors.KEYBOARD_INK)
                        includeFontPadding = false
                    },
                )
                addView(
                    TextView(context).apply {
                        text = if (preview.mode == SplitSendPreviewMode.ReplyChoice) {
                            "共 ${preview.segments.size} 个结果"
                        } else {
                            "共 ${preview.segments.size} 条"
                        }
                        textSize = 12f
                        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                        setTextColor(uiColors.KEYBOARD_MUTED)
                        includeFontPadding = false
                    },
                    LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(3) },
                )
            },
            LinearLayout.LayoutParams(0, -1, 1f),
        )
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_keyboard_close)
                setColorFilter(uiColors.KEYBOARD_MUTED)
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = if (preview.mode == SplitSendPreviewMode.ReplyChoice) {
                    "关闭选择回复"
                } else {
                    "取消分句发送"
                }
                isClickable = true
                setOnClickListener {
                    if (isExactRenderedSplitSendPreview(hostContext, preview)) {
                        finishSplitSendPreview(hostContext, preview, send = false)
                    }
                }
            },
            LinearLayout.LayoutParams(dp(34), dp(34)),
        )
    }

    /**
     * Rows are numbered from 1 with an index chip, except in ReplyChoice mode. ReplyChoice rows
     * become tappable choices unless the preview is regenerating, and a tap inserts that segment
     * through the help-reply controller after re-checking exactness.
     */
    private fun splitSendSegmentRow(
        preview: SplitSendPreviewState,
        index: Int,
        segment: String,
        hostContext: FeatureHostContext,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        setPadding(dp(11), dp(9), dp(11), dp(9))
        background = overlayCardBackground(selected = false, radiusDp = 12)
        if (preview.mode != SplitSendPreviewMode.ReplyChoice) {
            addView(
                TextView(context).apply {
                    text = "${index + 1}"
                    textSize = 12f
                    setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                    setTextColor(uiColors.ACCENT)
                    gravity = Gravity.CENTER
                    background = chipBackground(selected = false)
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(dp(22), dp(22)).apply { rightMargin = dp(9) },
            )
        }
        addView(
            if (preview.mode == SplitSendPreviewMode.ReplyChoice && preview.usesPresetReplyTypewriter) {
                ReplyChoiceTypewriterTextView(context, segment, index)
            } else {
                TextView(context).apply {
                    text = segment
                }
            }.apply {
                contentDescription = segment
                textSize = 14f
                setTextColor(uiColors.KEYBOARD_INK)
                setLineSpacing(dp(2).toFloat(), 1f)
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        if (preview.mode == SplitSendPreviewMode.ReplyChoice && !preview.isRegenerating) {
            // The row-level description is set only when the whole row is clickable.
            contentDescription = segment
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (!isExactRenderedSplitSendPreview(hostContext, preview)) return@setOnClickListener
                helpReplyController.insertHelpReplyChoice(hostContext, preview, index, segment)
            }
        }
    }

    /**
     * ReplyChoice shows a single regenerate button. Other modes show cancel and send side by side
     * with equal weight and an 8 dp gap on each side of the split.
     */
    private fun splitSendPreviewFooter(
        preview: SplitSendPreviewState,
        hostContext: FeatureHostContext,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(8), dp(10), dp(8))
        if (preview.mode == SplitSendPreviewMode.ReplyChoice) {
            addView(
                Button(context).apply {
                    text = if (preview.isRegenerating) "生成中" else "重新生成"
                    contentDescription = "重新生成"
                    setTextSize(14f)
                    setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                    setTextColor(uiColors.KEYBOARD_INK)
                    isAllCaps = false
                    // The regenerate button gets the selected background, is enabled, and is
                    // clickable and focusable only while no regeneration is running.
                    background = functionBackground(selected = !preview.isRegenerating)
                    isEnabled = !preview.isRegenerating
                    isClickable = isEnabled
                    isFocusable = isEnabled
                    setSplitSendFooterIcon(R.drawable.ic_keyboard_refresh, uiColors.KEYBOARD_INK)
                    setOnClickListener {
                        if (!isExactRenderedSplitSendPreview(hostContext, preview)) return@setOnClickListener
                        helpReplyController.regenerateHelpReplyChoices(hostContext, preview)
                    }
                },
                LinearLayout.LayoutParams(-1, -1),
            )
        } else {
            addView(
                Button(context).apply {
                    text = "取消"
                    contentDescription = "取消分句发送"
                    setTextSize(14f)
                    setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                    setTextColor(uiColors.KEYBOARD_INK)
                    isAllCaps = false
                    background = overlayCardBackground(selected = false, radiusDp = 14)
                    setSplitSendFooterIcon(R.drawable.ic_keyboard_close, uiColors.KEYBOARD_INK)
                    setOnClickListener {
                        if (!isExactRenderedSplitSendPreview(hostContext, preview)) return@setOnClickListener
                        finishSplitSendPreview(hostContext, preview, send = false)
                    }
                },
                LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = dp(8) },
            )
            addView(
                Button(context).apply {
                    text = "发送 ${preview.segments.size} 条"
                    contentDescription = "发送 ${preview.segments.size} 条，上滑取消"
                    setTextSize(14f)
                    setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                    setTextColor(uiColors.KEYBOARD_INK)
                    isAllCaps = false
                    // Background and icon take the close look while the preview is cancelling.
                    // updateSplitSendSendButton reapplies the same rules live during a drag.
                    background = if (preview.isCancelling) {
                        overlayCardBackground(selected = false, radiusDp = 14)
                    } else {
                        functionBackground(selected = true)
                    }
                    setSplitSendFooterIcon(
                        if (preview.isCancelling) {
                            R.drawable.ic_keyboard_close
                        } else {
                            R.drawable.ic_keyboard_send
                        },
                        uiColors.KEYBOARD_INK,
                    )
                    installSplitSendSendGesture(preview, hostContext)
                },
                LinearLayout.LayoutParams(0, -1, 1f).apply { leftMargin = dp(8) },
            )
        }
    }

    /**
     * mutate() gives this button its own drawable state, so tinting does not change other users of
     * the same resource. A missing drawable leaves the button without an icon.
     */
    private fun TextView.setSplitSendFooterIcon(iconRes: Int, tintColor: Int) {
        val drawable = context.getDrawable(iconRes)?.mutate()
        if (drawable != null) {
            drawable.setTint(tintColor)
            drawable.setBounds(0, 0, dp(16), dp(16))
            setCompoundDrawables(drawable, null, null, null)
            compoundDrawablePadding = dp(6)
        }
    }

    /**
     * Press-and-drag send. Down starts a new owner and gesture. Moves update the cancellation
     * state without re-rendering the overlay, and the button repaints itself. Up sends unless the
     * preview ended up cancelling, and cancel closes without sending. Events that pass the early
     * checks are consumed, including actions not listed.
     */
    private fun Button.installSplitSendSendGesture(
        renderedPreview: SplitSendPreviewState,
        hostContext: FeatureHostContext,
    ) {
        val segmentCount = renderedPreview.segments.size
        var downRawY = 0f
        var preview = renderedPreview
        var owner: SplitSendGestureOwner? = null
        setOnTouchListener { view, event ->
            if (!featureHost.isCurrent(hostContext)) return@setOnTouchListener false
            preview.let {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // A down on a preview that has already been replaced is ignored.
                        if (splitSendPreview !== preview) return@setOnTouchListener false
                        view.isPressed = true
                        downRawY = event.rawY
                        val gestureOwner = SplitSendGestureOwner()
                        owner = gestureOwner
                        activeSplitSendGesture = ActiveSplitSendGesture(
                            owner = gestureOwner,
                            downRawX = event.rawX,
                            downRawY = event.rawY,
                            latestTranslationXDp = 0f,
                            latestTranslationYDp = 0f,
                        )
                        updateSplitSendSendButton(segmentCount, preview.isCancelling)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val gestureOwner = owner ?: return@setOnTouchListener false
                        // Vertical offset in dp from this listener's own down point; upward drags
                        // are negative.
                        val translationY = (event.rawY - downRawY) / context.resources.displayMetrics.density
                        updateActiveSplitSendGesture(gestureOwner, event) ?: return@setOnTouchListener false
                        // renderAfterAdvance is false, so the overlay is not redrawn here. The new
                        // preview is kept in place for the next event.
                        preview = advanceSplitSendPreviewCancellation(
                            expectedPreview = preview,
                            expectedOwner = gestureOwner,
                            translationYDp = translationY,
                            renderAfterAdvance = false,
                        ) ?: return@setOnTouchListener false
                        updateSplitSendSendButton(segmentCount, preview.isCancelling)
                    }
                    MotionEvent.ACTION_UP -> {
                        val gestureOwner = owner ?: return@setOnTouchListener false
                        // Only the exact preview and owner may finish; a stale release is left
                        // unconsumed.
                        if (!isExactPreviewGesture(preview, gestureOwner)) return@setOnTouchListener false
                        view.isPressed = false
                        finishSplitSendPreview(
                            hostContext = hostContext,
                            expectedPreview = preview,
                            send = !preview.isCancelling,
                            expectedOwner = gestureOwner,
                        )
                        // Clearing owner makes further moves, and a repeated up, do nothing until
                        // the next down.
                        owner = null
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        val gestureOwner = owner ?: return@setOnTouchListener false
                        view.isPressed = false
                        finishSplitSendPreview(
                            hostContext = hostContext,
                            expectedPreview = preview,
                            send = false,
                            expectedOwner = gestureOwner,
                        )
                        owner = null
                    }
                }
                true
            }
        }
    }

    /**
     * Repaints the send button in place during a drag, matching what splitSendPreviewFooter draws
     * for the same cancelling state.
     */
    private fun Button.updateSplitSendSendButton(segmentCount: Int, cancelling: Boolean) {
        text = "发送 $segmentCount 条"
        setTextColor(uiColors.KEYBOARD_INK)
        background = if (cancelling) {
            overlayCardBackground(selected = false, radiusDp = 14)
        } else {
            functionBackground(selected = true)
        }
        setSplitSendFooterIcon(
            if (cancelling) R.drawable.ic_keyboard_close else R.drawable.ic_keyboard_send,
            uiColors.KEYBOARD_INK,
        )
    }

    /**
     * Checks the host context, the preview by identity, and the source's mode. The UI callbacks in
     * this class call it before acting.
     */
    private fun isExactRenderedSplitSendPreview(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
    ): Boolean = featureHost.isCurrent(hostContext) &&
        splitSendPreview === expectedPreview &&
        strategyFor(expectedPreview.source).isCurrentMode()

    /**
     * Ends a preview in one of three ways. A ReplyChoice preview just closes, claiming a
     * result_exited outcome publication when it is not sending. Any other preview that is not
     * sent, or is still cancelling, closes and settles adoption through
     * FinishSplitSendPreviewCallback. Otherwise a run is registered in Preflighting with a fresh
     * token and preflight starts. In every branch the preview and gesture are cleared first and
     * the generation advances.
     */
    private fun finishSplitSendPreview(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
        send: Boolean,
        expectedOwner: SplitSendGestureOwner? = null,
    ) {
        if (!isExactRenderedSplitSendPreview(hostContext, expectedPreview)) return
        // When an owner is given, only that gesture may finish. Callers without a gesture, such as
        // the close icon and the cancel button, pass null and clear whatever gesture is active.
        if (expectedOwner != null && activeSplitSendGesture?.owner !== expectedOwner) return
        splitSendPreview = null
        if (expectedOwner == null || activeSplitSendGesture?.owner === expectedOwner) {
            activeSplitSendGesture = null
        }
        if (expectedPreview.mode == SplitSendPreviewMode.ReplyChoice) {
            val completionPublication = if (!send) {
                helpReplyController
                    .claimHelpReplyPreviewOutcomePublication("result_exited", expectedPreview)
            } else {
                null
            }
            advanceSplitSendSequence()
            // The publication runs only after the state is cleared and the overlay is re-rendered.
            renderOverlayContent()
            completionPublication?.invoke()
            return
        }
        // A send release on a preview that is still cancelling is handled as a close without
        // sending.
        if (!send || expectedPreview.isCancelling) {
            val adoptionCapture = if (!isLocalHelpReplyPreview(expectedPreview)) {
                // A failing reporter lookup yields null, so closing still completes.
                runCatching { adoptionReporterFor(expectedPreview.source) }.getOrNull()
            } else {
                null
            }
            advanceSplitSendSequence()
            renderOverlayContent()
            adoptionCapture?.settle(FinishSplitSendPreviewCallback(expectedPreview))
            return
        }
        val run = ActiveSplitSendRun(
            runId = advanceSplitSendSequence(),
            preview = expectedPreview,
            hostContext = hostContext,
            phase = SplitSendRunPhase.Preflighting,
        )
        activeSplitSendRun = run
        beginSplitSendPreflight(run)
    }

    /**
     * Sources without host verification go straight to segment 0. Other sources read up to
     * maxChars before the cursor, with nothing after it, and BeginSplitSendPreflightCallback
     * decides what follows. The phase check stops a run that has moved past Preflighting from
     * being preflighted again.
     */
    private fun beginSplitSendPreflight(activeRun: ActiveSplitSendRun) {
        val verification = strategyFor(activeRun.preview.source).hostVerification
        if (verification == null) {
            writeSplitSegment(activeRun, index = 0)
            return
        }
        val phase = activeRun.phase
        if (phase !== SplitSendRunPhase.Preflighting) return
        submitRunAction(
            activeRun = activeRun,
            expectedPhase = phase,
            action = HostAction.ReadSurroundingText(verification.maxChars, afterLimit = 0),
            onApplied = BeginSplitSendPreflightCallback(activeRun, this, verification),
        )
    }

    /**
     * Writes the segment at index, or completes the run once index reaches the segment count.
     * Segment 0 replaces the original text only if the host still ends with it. For example,
     * original "see you" with segments "see" and "you" first turns the trailing "see you" into
     * "see". Later segments, and any segment when the original is empty, are committed as plain
     * text.
     */
    internal fun writeSplitSegment(activeRun: ActiveSplitSendRun, index: Int) {
        if (!isExactActiveSplitSendRun(activeRun)) return
        val preview = activeRun.preview
        // With an empty segment list, index 0 already reaches the end, so the run completes
        // without writing.
        if (index >= preview.segments.size) {
            completeActiveSplitSend(activeRun)
            return
        }
        val segment = preview.segments[index]
        val phase = SplitSendRunPhase.WritingSegment(index)
        activeRun.phase = phase
        val action = if (index == 0 && preview.originalText.isNotEmpty()) {
            HostAction.ReplaceSuffixIfMatches(
                expectedSuffix = preview.originalText,
                replacement = segment,
            )
        } else {
            HostAction.CommitText(segment)
        }
        submitRunAction(
            activeRun = activeRun,
            expectedPhase = phase,
            action = action,
            onApplied = WriteSplitSegmentCallback(action, this, activeRun, index),
        )
    }

    /**
     * Sends Return for the segment just written. The verification deadline is fixed now,
     * RETURN_VERIFICATION_TIMEOUT_MS from the current uptime, and SubmitSplitReturnCallback waits
     * until then before the read-back.
     */
    internal fun submitSplitReturn(activeRun: ActiveSplitSendRun, segmentIndex: Int) {
        if (!isExactActiveSplitSendRun(activeRun)) return
        val verificationAtUptimeMs = SystemClock.uptimeMillis() + SplitSendTimingPlan.RETURN_VERIFICATION_TIMEOUT_MS
        val phase = SplitSendRunPhase.Returning(
            segmentIndex = segmentIndex,
            verificationAtUptimeMs = verificationAtUptimeMs,
        )
        activeRun.phase = phase
        submitRunAction(
            activeRun = activeRun,
            expectedPhase = phase,
            action = HostAction.Return,
            onApplied = SubmitSplitReturnCallback(
                segmentIndex = segmentIndex,
                verificationAt = verificationAtUptimeMs,
                activeRun = activeRun,
                coordinator = this,
            ),
        )
    }

    /**
     * Reads up to 2,000 characters before the cursor and lets SplitSendReturnVerification.evaluate
     * judge, from the segment and that text, whether Return went out. A reply without a text
     * payload fails the run.
     */
    internal fun readSplitReturnResult(
        activeRun: ActiveSplitSendRun,
        segmentIndex: Int,
        verificationAtUptimeMs: Long,
    ) {
        if (!isExactActiveSplitSendRun(activeRun)) return
        val phase = SplitSendRunPhase.ReadingReturn(segmentIndex, verificationAtUptimeMs)
        activeRun.phase = phase
        submitRunAction(
            activeRun = activeRun,
            expectedPhase = phase,
            action = HostAction.ReadSurroundingText(beforeLimit = 2_000, afterLimit = 0),
        ) { applied ->
            val beforeCursor = (applied.payload as? CommandPayload.SurroundingText)?.beforeCursor
            if (beforeCursor == null) {
                failActiveSplitSend(activeRun, "分句发送失败，请重试")
                return@submitRunAction
            }
            handleSplitReturnVerification(
                activeRun = activeRun,
                segmentIndex = segmentIndex,
                verification = SplitSendReturnVerification.evaluate(
                    activeRun.preview.segments[segmentIndex],
                    beforeCursor,
                ),
            )
        }
    }

    /**
     * Acts only for the exact run when it is in ReadingReturn for the same index. NotSent starts a
     * rollback and SentOrUnverifiable moves on; a result matching neither branch changes nothing
     * here.
     */
    private fun handleSplitReturnVerification(
        activeRun: ActiveSplitSendRun,
        segmentIndex: Int,
        verification: SplitSendReturnVerification,
    ) {
        if (!isExactActiveSplitSendRun(activeRun)) return
        when (val phase = activeRun.phase) {
            is SplitSendRunPhase.ReadingReturn -> {
                if (phase.segmentIndex != segmentIndex) return
            }
            else -> return
        }
        if (verification is SplitSendReturnVerification.NotSent) {
            rollbackUnsentSplitSegment(activeRun, segmentIndex, verification)
            return
        }
        if (verification == SplitSendReturnVerification.SentOrUnverifiable) {
            advanceAfterVerifiedSplitReturn(activeRun, segmentIndex)
        }
    }

    /**
     * Undoes a segment that was not sent. The expected suffix includes a trailing newline when
     * evaluate counts one more character than the segment; for example, segment "ok" with
     * rollbackCharacterCount 3 removes "ok\n". Segment 0 is replaced by the original text and
     * later segments by nothing. A confirmed rollback retires the run, lets the strategy react,
     * clears the preview and gesture, and shows a notice. Any other outcome fails the run with a
     * different message.
     */
    private fun rollbackUnsentSplitSegment(
        activeRun: ActiveSplitSendRun,
        segmentIndex: Int,
        verification: SplitSendReturnVerification.NotSent,
    ) {
        val segment = activeRun.preview.segments[segmentIndex]
        val expectedSegment = if (verification.rollbackCharacterCount == segment.length + 1) {
            "$segment\n"
        } else {
            segment
        }
        val replacement = if (segmentIndex == 0) activeRun.preview.originalText else ""
        val phase = SplitSendRunPhase.RollingBack(segmentIndex)
        activeRun.phase = phase
        submitRunAction(
            activeRun = activeRun,
            expectedPhase = phase,
            action = HostAction.ReplaceSuffixIfMatches(expectedSegment, replacement),
        ) { rollback ->
            val conditionalWrite = rollback.payload as? CommandPayload.ConditionalWrite
            if (conditionalWrite?.matched == true && conditionalWrite.written) {
                if (!retireExactRegisteredSplitSendRun(activeRun)) return@submitRunAction
                strategyFor(activeRun.preview.source)
                    .onSegmentRolledBack(activeRun.preview.originalText)
                splitSendPreview = null
                activeSplitSendGesture = null
                showSplitSendFailureNotice(activeRun.preview.source, "当前 App 不支持键盘内自动分句发送")
                renderOverlayContent()
            } else {
                failActiveSplitSend(activeRun, "分句发送状态未知，请检查聊天框")
            }
        }
    }

    /**
     * Waits INTER_MESSAGE_DELAY_MS between segments but not after the last one, then calls
     * writeSplitSegment, which completes the run when nextIndex equals the segment count. For
     * example, with 3 segments, verifying index 2 posts index 3 with no delay. The timer acts only
     * if the run still holds this exact phase object.
     */
    private fun advanceAfterVerifiedSplitReturn(activeRun: ActiveSplitSendRun, segmentIndex: Int) {
        val nextIndex = segmentIndex + 1
        val delayMs = if (nextIndex < activeRun.preview.segments.size) SplitSendTimingPlan.INTER_MESSAGE_DELAY_MS else 0L
        val phase = SplitSendRunPhase.WaitingForNextSegment(
            nextSegmentIndex = nextIndex,
            resumeAtUptimeMs = SystemClock.uptimeMillis() + delayMs,
        )
        activeRun.phase = phase
        mainHandler.postDelayed(
            {
                if (!isExactWritableSplitSendRun(activeRun, phase)) return@postDelayed
                writeSplitSegment(activeRun, nextIndex)
            },
            delayMs,
        )
    }

    /**
     * Needs a live host context, because exitToTypingMode takes it, and retires the run before
     * anything else. A publication transferred across a host restart takes precedence over
     * claiming a new one and is cleared from the run. Then local completion runs, a count toast is
     * shown through the help-reply controller for every source, the keyboard returns to typing
     * mode, and the publication runs last.
     */
    private fun completeActiveSplitSend(activeRun: ActiveSplitSendRun) {
        val hostContext = activeRun.hostContext ?: return
        if (!retireExactActiveSplitSendRun(activeRun)) return
        val strategy = strategyFor(activeRun.preview.source)
        val completionPublication = activeRun.transferredCompletionPublication ?: strategy
            .claimSendCompletionPublication(activeRun.preview)
        activeRun.transferredCompletionPublication = null
        strategy.completeSendLocally(activeRun.preview)
        helpReplyController.showHelpReplyToast("已分句发送 ${activeRun.preview.segments.size} 条")
        exitToTypingMode(hostContext)
        completionPublication?.invoke()
    }

    /**
     * Single gateway for run host calls. It refuses unless the run is writable in expectedPhase,
     * and re-checks that on the reply so a stale reply is dropped; a non-Applied reply fails the
     * run. A rejected submission fails the run only if it still holds expectedPhase, so a run
     * already retired or moved on is left alone. Returns whether the host accepted the action.
     */
    private fun submitRunAction(
        activeRun: ActiveSplitSendRun,
        expectedPhase: SplitSendRunPhase,
        action: HostAction,
        onApplied: (CommandResult.Applied) -> Unit,
    ): Boolean {
        val hostContext = activeRun.hostContext ?: return false
        if (!isExactWritableSplitSendRun(activeRun, expectedPhase)) return false
        val submitted = featureHost.submit(hostContext, action) { result ->
            if (!isExactWritableSplitSendRun(activeRun, expectedPhase)) return@submit
            val applied = result as? CommandResult.Applied
            if (applied == null) {
                failActiveSplitSend(activeRun, "分句发送失败，请重试")
            } else {
                onApplied(applied)
            }
        }
        if (!submitted && isExactWritableSplitSendRun(activeRun, expectedPhase)) {
            failActiveSplitSend(activeRun, "分句发送失败，请重试")
        }
        return submitted
    }

    private fun showSplitSendFailureNotice(source: SplitSendPreviewSource, message: String) {
        strategyFor(source).showFailureNotice(message)
    }

    /**
     * Does nothing if the run is no longer registered. Otherwise it retires the run, shows the
     * source's failure notice and re-renders; the preview and gesture state are left as they are.
     */
    internal fun failActiveSplitSend(activeRun: ActiveSplitSendRun, message: String) {
        if (!retireExactRegisteredSplitSendRun(activeRun)) return
        showSplitSendFailureNotice(activeRun.preview.source, message)
        renderOverlayContent()
    }

    /**
     * Registered means the run is the stored run and its token is still current; phase, host
     * context and mode are not checked.
     */
    private fun isExactRegisteredSplitSendRun(expected: ActiveSplitSendRun): Boolean {
        return activeSplitSendRun === expected && splitSendSequence.isCurrent(expected.runId)
    }

    /**
     * Registered plus three more checks. The phase must be the same object, compared with ===, so
     * two equal phases still differ. The host context must be attached and current, and the
     * source's mode must be active. Timers and host replies use this to detect any state change
     * since they were scheduled.
     */
    internal fun isExactWritableSplitSendRun(
        expected: ActiveSplitSendRun,
        expectedPhase: SplitSendRunPhase,
    ): Boolean {
        val hostContext = expected.hostContext ?: return false
        return isExactRegisteredSplitSendRun(expected) &&
            expected.phase === expectedPhase &&
            featureHost.isCurrent(hostContext) &&
            strategyFor(expected.preview.source).isCurrentMode()
    }

    /**
     * Applies every writable check except phase identity, since the run's own phase always matches
     * itself.
     */
    private fun isExactActiveSplitSendRun(expected: ActiveSplitSendRun): Boolean {
        return isExactWritableSplitSendRun(expected, expected.phase)
    }

    private fun retireExactActiveSplitSendRun(expected: ActiveSplitSendRun): Boolean {
        if (!isExactActiveSplitSendRun(expected)) return false
        return retireExactRegisteredSplitSendRun(expected)
    }

    /**
     * Takes the run out of service. The token must be claimable, and the run then loses both its
     * slot and its host context, so every later writable check on it fails. Returns false when the
     * run is no longer registered, when claim yields null, or when the slot changed in between.
     */
    internal fun retireExactRegisteredSplitSendRun(expected: ActiveSplitSendRun): Boolean {
        if (!isExactRegisteredSplitSendRun(expected)) return false
        splitSendSequence.claim(expected.runId) ?: return false
        if (activeSplitSendRun !== expected) return false
        activeSplitSendRun = null
        expected.hostContext = null
        return true
    }

    /**
     * Called before the host editor restarts. If the host is not restarting, or the run is not
     * exactly active, the run fails. Otherwise only the phases around Return and the wait for the
     * next segment carry over, and other phases fail. A carried-over run keeps its token, drops
     * its host context, enters SuspendedForRestart and gets a watchdog. The returned preparation
     * names the run, session and surface for reattachAfterHostRestart.
     */
    internal fun prepareHostRestart(
        restarting: Boolean,
    ): SplitSendHostRestartPreparation? {
        val activeRun = activeSplitSendRun ?: return null
        if (!isExactRegisteredSplitSendRun(activeRun)) return null
        val hostContext = activeRun.hostContext
        if (!restarting ||
            hostContext == null ||
            !isExactActiveSplitSendRun(activeRun)
        ) {
            failActiveSplitSend(activeRun, "分句发送失败，请重试")
            return null
        }
        val strategy = strategyFor(activeRun.preview.source)
        // The completion publication is transferred at most once and kept on the run for
        // completeActiveSplitSend.
        if (activeRun.transferredCompletionPublication == null) {
            activeRun.transferredCompletionPublication =
                strategy.transferSendCompletionPublication(activeRun.preview)
        }
        val currentPhase = activeRun.phase
        // Returning, WaitingToVerifyReturn and ReadingReturn all resume as verification of the
        // same segment, keeping the deadline they already had.
        val continuation = when (currentPhase) {
            is SplitSendRunPhase.Returning -> SplitSendRestartContinuation.Verifying(
                segmentIndex = currentPhase.segmentIndex,
                verificationAtUptimeMs = currentPhase.verificationAtUptimeMs,
            )
            is SplitSendRunPhase.WaitingToVerifyReturn -> SplitSendRestartContinuation.Verifying(
                segmentIndex = currentPhase.segmentIndex,
                verificationAtUptimeMs = currentPhase.verificationAtUptimeMs,
            )
            is SplitSendRunPhase.ReadingReturn -> SplitSendRestartContinuation.Verifying(
                segmentIndex = currentPhase.segmentIndex,
                verificationAtUptimeMs = currentPhase.verificationAtUptimeMs,
            )
            is SplitSendRunPhase.WaitingForNextSegment -> SplitSendRestartContinuation.WaitingForNext(
                nextSegmentIndex = currentPhase.nextSegmentIndex,
                resumeAtUptimeMs = currentPhase.resumeAtUptimeMs,
            )
            else -> {
                failActiveSplitSend(activeRun, "分句发送失败，请重试")
                return null
            }
        }
        val now = SystemClock.uptimeMillis()
        val continuationAtUptimeMs = when (continuation) {
            is SplitSendRestartContinuation.Verifying -> continuation.verificationAtUptimeMs
            is SplitSendRestartContinuation.WaitingForNext -> continuation.resumeAtUptimeMs
        }
        // The suspension lasts at least 900 ms and never ends before the planned continuation. At
        // uptime 10,000 with verification due at 10,400 it expires at 10,900; with a resume due at
        // 12,000 it expires at 12,000.
        val expiresAtUptimeMs =
            maxOf(now + 900L, continuationAtUptimeMs)
        val preparation = SplitSendHostRestartPreparation(
            activeRun.runId,
            hostContext.sessionId,
            hostContext.surface,
        )
        // Without a host context the run fails every writable check while suspended, so its
        // earlier timers do nothing.
        activeRun.hostContext = null
        val phase = SplitSendRunPhase.SuspendedForRestart(
            continuation = continuation,
            expiresAtUptimeMs = expiresAtUptimeMs,
        )
        activeRun.phase = phase
        // The watchdog fails the run only if, at expiry, it is still registered and still holds
        // this same suspended phase. Reattaching changes the phase, which disarms the watchdog.
        mainHandler.postDelayed(
            {
                if (!isExactRegisteredSplitSendRun(activeRun) ||
                    activeRun.phase !== phase ||
                    SystemClock.uptimeMillis() < expiresAtUptimeMs
                ) {
                    return@postDelayed
                }
                failActiveSplitSend(activeRun, "分句发送失败，请重试")
            },
            (expiresAtUptimeMs - now).coerceAtLeast(0L),
        )
        return preparation
    }

    /**
     * Keeps a run only if it is suspended for the restart named by preparation, with the token
     * compared by identity; any other run fails. With no run, the generation advances. The preview
     * and gesture are always dropped, and the result tells the caller whether the run was kept.
     */
    internal fun retireForEditorRotation(preparation: SplitSendHostRestartPreparation?): Boolean {
        val activeRun = activeSplitSendRun
        val preserve = activeRun != null &&
            preparation?.runId === activeRun.runId &&
            activeRun.phase is SplitSendRunPhase.SuspendedForRestart
        if (!preserve && activeRun != null) {
            failActiveSplitSend(activeRun, "分句发送失败，请重试")
        } else if (activeRun == null) {
            advanceSplitSendSequence()
        }
        splitSendPreview = null
        activeSplitSendGesture = null
        return preserve
    }

    /**
     * Fails the run only if it is still the suspended run from this preparation; otherwise it does
     * nothing.
     */
    internal fun abandonHostRestart(preparation: SplitSendHostRestartPreparation) {
        val activeRun = activeSplitSendRun
        if (activeRun != null &&
            preparation.runId === activeRun.runId &&
            activeRun.phase is SplitSendRunPhase.SuspendedForRestart
        ) {
            failActiveSplitSend(activeRun, "分句发送失败，请重试")
        }
    }

    /**
     * Accepts the fresh context only for the same run, a different session on the same stable
     * surface, before expiry and while the context is current; any mismatch fails the run. It then
     * reads up to SPLIT_SEND_REATTACH_MAX_CHARS on each side of the cursor and resumes only if
     * isSafeRestartObservation accepts the text. Returns whether the read was submitted, and a
     * rejected submit also fails the run through submitRunAction.
     */
    internal fun reattachAfterHostRestart(
        preparation: SplitSendHostRestartPreparation,
        freshContext: FeatureHostContext,
    ): Boolean {
        val activeRun = activeSplitSendRun ?: return false
        val suspended = activeRun.phase as? SplitSendRunPhase.SuspendedForRestart
        if (suspended == null) return false
        val belongsToPreparation =
            preparation.runId === activeRun.runId &&
                preparation.previousSessionId != freshContext.sessionId &&
                preparation.owningStableSurface == freshContext.surface
        if (!belongsToPreparation ||
            SystemClock.uptimeMillis() > suspended.expiresAtUptimeMs ||
            !featureHost.isCurrent(freshContext)
        ) {
            failActiveSplitSend(activeRun, "分句发送失败，请重试")
            return false
        }
        activeRun.hostContext = freshContext
        val reattaching = SplitSendRunPhase.Reattaching(suspended.continuation)
        activeRun.phase = reattaching
        val submitted = submitRunAction(
            activeRun = activeRun,
            expectedPhase = reattaching,
            action = HostAction.ReadSurroundingText(beforeLimit = SPLIT_SEND_REATTACH_MAX_CHARS, afterLimit = SPLIT_SEND_REATTACH_MAX_CHARS),
            onApplied = observation@{ applied ->
                val text = applied.payload as? CommandPayload.SurroundingText
                if (text == null || !isSafeRestartObservation(activeRun, reattaching, text)) {
                    failActiveSplitSend(activeRun, "分句发送失败，请重试")
                    return@observation
                }
                resumeAfterHostRestart(activeRun, reattaching.continuation, text)
            },
        )
        return submitted
    }

    /**
     * Requires nothing after the cursor, and text before it that is empty or ends in the last
     * written segment, with or without a trailing newline. For WaitingForNext the segment is the
     * one before nextSegmentIndex. When there is none, as with nextSegmentIndex 0, only empty text
     * passes.
     */
    private fun isSafeRestartObservation(
        activeRun: ActiveSplitSendRun,
        phase: SplitSendRunPhase.Reattaching,
        observation: CommandPayload.SurroundingText,
    ): Boolean {
        if (!isExactWritableSplitSendRun(activeRun, phase) ||
            observation.afterCursor.isNotEmpty()
        ) {
            return false
        }
        val segmentIndex = when (val continuation = phase.continuation) {
            is SplitSendRestartContinuation.Verifying -> continuation.segmentIndex
            is SplitSendRestartContinuation.WaitingForNext -> continuation.nextSegmentIndex - 1
        }
        val segment = activeRun.preview.segments.getOrNull(segmentIndex)
            ?: return observation.beforeCursor.isEmpty()
        return observation.beforeCursor.isEmpty() ||
            observation.beforeCursor.endsWith(segment) ||
            observation.beforeCursor.endsWith("$segment\n")
    }

    /**
     * Verifying reuses the observed text as the read-back, setting ReadingReturn first because
     * handleSplitReturnVerification acts only in that phase. WaitingForNext re-checks the previous
     * segment, and NotSent leads into rollback the same way. Otherwise the wait resumes for
     * whatever time is left; for example, a resume due at 12,000 at uptime 11,700 posts after 300
     * ms.
     */
    private fun resumeAfterHostRestart(
        activeRun: ActiveSplitSendRun,
        continuation: SplitSendRestartContinuation,
        observation: CommandPayload.SurroundingText,
    ) {
        when (continuation) {
            is SplitSendRestartContinuation.Verifying -> {
                activeRun.phase = SplitSendRunPhase.ReadingReturn(
                    segmentIndex = continuation.segmentIndex,
                    verificationAtUptimeMs = continuation.verificationAtUptimeMs,
                )
                handleSplitReturnVerification(
                    activeRun = activeRun,
                    segmentIndex = continuation.segmentIndex,
                    verification = SplitSendReturnVerification.evaluate(
                        activeRun.preview.segments[continuation.segmentIndex],
                        observation.beforeCursor,
                    ),
                )
            }
            is SplitSendRestartContinuation.WaitingForNext -> {
                val segmentIndex = continuation.nextSegmentIndex - 1
                // With no previous segment there is nothing to verify, so it counts as sent.
                val verification = activeRun.preview.segments.getOrNull(segmentIndex)
                    ?.let { segment ->
                        SplitSendReturnVerification.evaluate(segment, observation.beforeCursor)
                    }
                    ?: SplitSendReturnVerification.SentOrUnverifiable
                if (verification is SplitSendReturnVerification.NotSent) {
                    activeRun.phase = SplitSendRunPhase.ReadingReturn(
                        segmentIndex = segmentIndex,
                        verificationAtUptimeMs = continuation.resumeAtUptimeMs,
                    )
                    handleSplitReturnVerification(
                        activeRun = activeRun,
                        segmentIndex = segmentIndex,
                        verification = verification,
                    )
                } else {
                    val phase = SplitSendRunPhase.WaitingForNextSegment(
                        nextSegmentIndex = continuation.nextSegmentIndex,
                        resumeAtUptimeMs = continuation.resumeAtUptimeMs,
                    )
                    activeRun.phase = phase
                    val delayMs =
                        (phase.resumeAtUptimeMs - SystemClock.uptimeMillis()).coerceAtLeast(0L)
                    mainHandler.postDelayed(
                        {
                            if (!isExactWritableSplitSendRun(activeRun, phase)) {
                                return@postDelayed
                            }
                            writeSplitSegment(activeRun, phase.nextSegmentIndex)
                        },
                        delayMs,
                    )
                }
            }
        }
    }

    /**
     * Cancel driven by a gesture, which needs the exact preview and owner; a stale one returns
     * false. It also drops activeSplitSendRun without claiming its token, then advances the
     * generation and re-renders. Adoption is settled last, after all state is already cleared.
     */
    internal fun cancelSplitSendPreview(
        expectedPreview: SplitSendPreviewState,
        expectedOwner: SplitSendGestureOwner,
    ): Boolean {
        if (!isExactPreviewGesture(expectedPreview, expectedOwner)) return false
        val adoptionCapture = if (!isLocalHelpReplyPreview(expectedPreview)) {
            // A failing reporter lookup is ignored so cancelling the preview never throws.
            runCatching { adoptionReporterFor(expectedPreview.source) }.getOrNull()
        } else {
            null
        }
        splitSendPreview = null
        activeSplitSendGesture = null
        activeSplitSendRun = null
        advanceSplitSendSequence()
        renderOverlayContent()
        adoptionCapture?.settle(CancelSplitSendPreviewCallback(expectedPreview))
        return true
    }

    internal fun abandonPreviewForHostRestart() {
        if (isSplitSendInFlight()) {
            // The running send keeps its generation; only the preview is dropped.
            splitSendPreview = null
            activeSplitSendGesture = null
            return
        }
        // With no run in flight, the generation advances and any leftover run reference is dropped
        // too.
        advanceSplitSendSequence()
        activeSplitSendRun = null
        splitSendPreview = null
        activeSplitSendGesture = null
    }

    /**
     * Drops a preview or run only when its source's owning mode differs from newMode, such as a
     * help-reply preview when switching to Phrases. A run suspended for a host restart is not
     * counted, so the restart can carry it across the mode change.
     */
    internal fun discardPreviewLeavingMode(newMode: KeyboardInputMode) {
        val previewLeavesMode = splitSendPreview?.let { strategyFor(it.source).owningMode != newMode } == true
        val activeRunLeavesMode =
            activeSplitSendRun?.let {
                it.phase !is SplitSendRunPhase.SuspendedForRestart &&
                    strategyFor(it.preview.source).owningMode != newMode
            } == true
        if (!previewLeavesMode && !activeRunLeavesMode) return
        // A run that leaves its mode is retired; otherwise the sequence is advanced once.
        if (activeRunLeavesMode && activeSplitSendRun != null) {
            retireExactRegisteredSplitSendRun(activeSplitSendRun!!)
        } else {
            advanceSplitSendSequence()
        }
        if (previewLeavesMode) {
            splitSendPreview = null
            activeSplitSendGesture = null
        }
    }

    /**
     * Retires the run when it can, and otherwise advances the generation. The preview and gesture
     * are dropped unconditionally.
     */
    internal fun abandonPreviewForImeUpgrade() {
        val activeRun = activeSplitSendRun
        if (activeRun == null || !retireExactRegisteredSplitSendRun(activeRun)) {
            advanceSplitSendSequence()
        }
        splitSendPreview = null
        activeSplitSendGesture = null
    }

    /**
     * Acts only when the preview or the run comes from HelpReply. It retires such a run, or
     * otherwise advances the generation, and clears the preview only when it is the help-reply
     * one.
     */
    internal fun discardHelpReplySplitSendPreview() {
        val previewOwnedByHelpReply =
            splitSendPreview?.source == SplitSendPreviewSource.HelpReply
        val activeHelpReplyRun =
            activeSplitSendRun?.takeIf {
                it.preview.source == SplitSendPreviewSource.HelpReply
            }
        if (!previewOwnedByHelpReply && activeHelpReplyRun == null) return
        if (activeHelpReplyRun == null ||
            !retireExactRegisteredSplitSendRun(activeHelpReplyRun)
        ) {
            advanceSplitSendSequence()
        }
        if (previewOwnedByHelpReply) {
            splitSendPreview = null
            activeSplitSendGesture = null
        }
    }

    /**
     * Variant for the continuation view: the same cancellation update, with the overlay
     * re-rendered whenever the state changes.
     */
    internal fun updateSplitSendPreviewCancellation(
        expectedPreview: SplitSendPreviewState,
        expectedOwner: SplitSendGestureOwner,
        translationYDp: Float,
    ): SplitSendPreviewState? {
        return advanceSplitSendPreviewCancellation(
            expectedPreview = expectedPreview,
            expectedOwner = expectedOwner,
            translationYDp = translationYDp,
            renderAfterAdvance = true,
        )
    }

    /**
     * SplitSendGesturePlan.updateCancellation yields the preview for this drag offset, and a
     * preview that changed by equality replaces the stored one. The result is returned only if it
     * still matches the stored preview and owner after the optional re-render. Null tells the
     * touch handler to stop.
     */
    private fun advanceSplitSendPreviewCancellation(
        expectedPreview: SplitSendPreviewState,
        expectedOwner: SplitSendGestureOwner,
        translationYDp: Float,
        renderAfterAdvance: Boolean,
    ): SplitSendPreviewState? {
        if (!isExactPreviewGesture(expectedPreview, expectedOwner)) return null
        val updated = SplitSendGesturePlan.updateCancellation(
            expectedPreview,
            translationYDp,
        )
        if (updated != expectedPreview) {
            splitSendPreview = updated
            if (renderAfterAdvance) renderOverlayContent()
        }
        return updated.takeIf { isExactPreviewGesture(it, expectedOwner) }
    }

    /**
     * Gesture-level check: the preview and the gesture owner, both by identity, and the source
     * mode. The host context is not part of it.
     */
    private fun isExactPreviewGesture(
        expectedPreview: SplitSendPreviewState,
        expectedOwner: SplitSendGestureOwner,
    ): Boolean = splitSendPreview === expectedPreview &&
        activeSplitSendGesture?.owner === expectedOwner &&
        strategyFor(expectedPreview.source).isCurrentMode()

    /**
     * Releases only the matching gesture and leaves the preview as it is.
     */
    private fun retireExactSplitSendGesture(expectedOwner: SplitSendGestureOwner): Boolean {
        if (activeSplitSendGesture?.owner !== expectedOwner) return false
        activeSplitSendGesture = null
        return true
    }

    /**
     * Reads up to 2,000 characters on each side of the cursor and passes only the text before it,
     * or null, to terminal. Returns false when the context is stale or the host rejects the read,
     * and then terminal is not called here.
     */
    internal fun requestHostTextForSplitSendPreview(
        hostContext: FeatureHostContext,
        terminal: (String?) -> Unit,
    ): Boolean {
        if (!featureHost.isCurrent(hostContext)) return false
        val submitted = featureHost.submit(
            hostContext,
            HostAction.ReadSurroundingText(beforeLimit = 2_000, afterLimit = 2_000),
        ) { applied ->
            terminal(((applied as? CommandResult.Applied)?.payload as? CommandPayload.SurroundingText)?.beforeCursor)
        }
        if (!submitted) return false
        return true
    }

    /**
     * Mutable run record, compared by identity rather than data-class equality. hostContext is
     * null once the run is retired or while it is suspended for a restart. phase gets a new object
     * at each step. transferredCompletionPublication holds a publication carried across a restart
     * until completion.
     */
    internal data class ActiveSplitSendRun(
        val runId: AtomicGenerationEpoch.Token,
        val preview: SplitSendPreviewState,
        var hostContext: FeatureHostContext?,
        var phase: SplitSendRunPhase,
        var transferredCompletionPublication: (() -> Unit)? = null,
    )
}

/**
 * Read limit on each side of the cursor when reattaching after a host restart.
 */
private const val SPLIT_SEND_REATTACH_MAX_CHARS = 2_000
