/*
 * Shows the saved phrases in a keyboard overlay and turns touches on them into inserts or
 * split-send previews. Each render rebuilds every view from the current fields: data from
 * PhraseLibraryStore, the tag selection, and the filtered state that PhraseLibraryOverlaySpec
 * derives from both. A tag tap changes the selection, recomputes the state and asks the host to
 * render again through renderOverlayContent. A phrase tap submits CommitText to the FeatureHost. A
 * hold reads the editor's text and passes a preview to the SplitSendCoordinator. Asynchronous
 * callbacks act only while activeGestureOwner and the rendered context still match; onExit clears
 * both, so late callbacks find nothing to act on.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.AkUi
import ai.prileno.keyboard.app.KeyboardTokens
import ai.prileno.keyboard.app.PhraseItemSplitSendGesturePlan
import ai.prileno.keyboard.app.PhraseItemSplitSendReleaseAction
import ai.prileno.keyboard.app.PhraseLibraryItem
import ai.prileno.keyboard.app.PhraseLibraryOverlaySpec
import ai.prileno.keyboard.app.PhraseLibraryOverlayState
import ai.prileno.keyboard.app.PhraseLibrarySplitSendPlan
import ai.prileno.keyboard.app.PhraseLibraryStore
import ai.prileno.keyboard.app.PhraseLibraryViewData
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHost
import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.app.typing.HostAction

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Hold time before a press on a phrase starts the split-send preview; a move past the tap slop, or
 * a release, removes the posted runnable before it fires.
 */
private const val PHRASE_LONG_PRESS_MS = 340L
/**
 * Character count requested on each side of the cursor; the same value is passed for both the
 * before and the after part of ReadSurroundingText.
 */
private const val PHRASE_HOST_TEXT_READ_LIMIT = 2_000

/**
 * The keyboard's phrase (常用语) overlay: the saved phrases, filtered by the selected tags. A tap
 * inserts a phrase; a long press opens its split-send preview. Every handler is bound to the
 * FeatureHostContext of its render and does nothing once that context is stale.
 */
internal class PhraseLibraryOverlayController(
    private val context: Context,
    private val mainHandler: Handler,
    private val featureHost: FeatureHost,
    private val overlayContainerProvider: () -> LinearLayout,
    private val renderOverlayContent: () -> Unit,
    private val overlayHeader: (FeatureHostContext) -> LinearLayout,
    private val currentEditorActionProvider: () -> Int,
    private val splitSendCoordinatorProvider: () -> SplitSendCoordinator,
) {
    /**
     * Created on first use, so building the controller does not touch storage; in this class only
     * onEnter reads it.
     */
    private val store by lazy { PhraseLibraryStore(context) }
    /**
     * The library as last loaded by onEnter; it stays empty until then, and becomes empty again
     * when a load throws.
     */
    private var data = PhraseLibraryViewData()
    /**
     * The user's tag filter; onExit keeps it, so reopening the overlay reapplies it to the freshly
     * loaded data.
     */
    private var selectedTagIds: Set<String> = emptySet()
    /**
     * Message drawn under the header on the next render; entering, leaving or toggling a tag
     * clears it.
     */
    private var notice: String? = null
    /**
     * Derived from data and selectedTagIds and recomputed whenever either changes; the chips and
     * the result list read only this.
     */
    private var state: PhraseLibraryOverlayState = PhraseLibraryOverlaySpec.state(data, selectedTagIds)
    /**
     * Context of the latest render; a notice re-renders only while this is still current, and
     * after onExit it is null, so notices only store their text.
     */
    private var renderedHostContext: FeatureHostContext? = null
    /**
     * Owner of the press in progress; a newer press replaces it, so callbacks from an older press
     * see another owner and stop.
     */
    private var activeGestureOwner: SplitSendGestureOwner? = null

    private val uiColors get() = AkUi.palette(context)
    private val overlayContainer get() = overlayContainerProvider()

    /**
     * Rounds half up: at density 2.75, dp(6) is 6 × 2.75 + 0.5 = 17.0, giving 17 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /** The library is read again on each entry, so phrases edited in the app show up. */
    internal fun onEnter() {
        // A failing load shows an empty library instead of throwing out of onEnter.
        data = runCatching { store.loadViewData() }.getOrDefault(PhraseLibraryViewData())
        notice = null
        state = PhraseLibraryOverlaySpec.state(data, selectedTagIds)
        // The field is taken back from the state, so it always holds the selection the spec
        // accepted for the new data.
        selectedTagIds = state.selectedTagIds
    }

    internal fun onExit() {
        // Besides the context and owner, onExit drops the notice; data and the selected tags are
        // kept for the next entry.
        renderedHostContext = null
        activeGestureOwner = null
        notice = null
    }

    internal fun onEditorSessionRotated() {
        // A new editor session is handled the same as leaving the overlay.
        onExit()
    }

    internal fun showPhraseNotice(message: String) {
        // The notice is stored even when nothing re-renders, so a later render shows it unless
        // something clears it first.
        notice = message
        renderIfCurrent()
    }

    private fun renderIfCurrent() {
        // Before any render, or after onExit, there is nothing to redraw.
        val hostContext = renderedHostContext ?: return
        // A late callback never redraws a surface that belongs to another session.
        if (featureHost.isCurrent(hostContext)) renderOverlayContent()
    }

    private fun toggleTag(tagId: String) {
        // With {a} selected, tapping a gives {} and tapping b gives {a, b}.
        val next = if (tagId in selectedTagIds) selectedTagIds - tagId else selectedTagIds + tagId
        state = PhraseLibraryOverlaySpec.state(data, next)
        selectedTagIds = state.selectedTagIds
        // The old notice described the previous filter, so it is dropped.
        notice = null
        renderIfCurrent()
    }

    private fun insertPhrase(hostContext: FeatureHostContext, item: PhraseLibraryItem) {
        // Both failure paths show the same notice: the host refusing the action (admitted is
        // false), or the action finishing with any result but Applied.
        val admitted = featureHost.submit(hostContext, HostAction.CommitText(item.text)) { result ->
            if (result !is CommandResult.Applied) showPhraseNotice("插入失败，请重试")
        }
        if (!admitted) showPhraseNotice("插入失败，请重试")
    }

    /** Reads the editor, which must be empty, and shows the phrase's split-send preview. */
    private fun beginPhraseSplitSendPreview(
        hostContext: FeatureHostContext,
        item: PhraseLibraryItem,
        owner: SplitSendGestureOwner,
        onPreview: (SplitSendPreviewState) -> Unit,
    ) {
        // The read is asynchronous; the callback stops if this press no longer owns the gesture
        // (released or replaced) or the session has moved on, so no preview opens late.
        val admitted = featureHost.submit(hostContext, HostAction.ReadSurroundingText(PHRASE_HOST_TEXT_READ_LIMIT, PHRASE_HOST_TEXT_READ_LIMIT)) { result ->
            if (activeGestureOwner !== owner || !featureHost.isCurrent(hostContext)) return@submit
            // A failed read, or an Applied result with another payload kind, means the editor
            // can't be split-sent into.
            val surrounding = (result as? CommandResult.Applied)?.payload as? CommandPayload.SurroundingText
            if (surrounding == null) {
                showPhraseNotice("当前输入框无法分句发送")
                return@submit
            }
            // The plan gets the phrase, the editor action and all the text read around the cursor
            // joined as one string; it returns a preview state or a message.
            val start = PhraseLibrarySplitSendPlan.start(item.text, currentEditorActionProvider(), surrounding.beforeCursor + surrounding.afterCursor)
            val preview = start.state
            if (preview == null) {
                // Falls back to a generic notice when the plan gives no message.
                showPhraseNotice(start.message ?: "无法分句发送")
                return@submit
            }
            val splitSend = splitSendCoordinatorProvider()
            splitSend.setSplitSendPreviewState(preview)
            renderOverlayContent()
            // The identity check after rendering hands the press the preview only if it is still
            // the coordinator's current one.
            if (splitSend.currentSplitSendPreview() === preview) onPreview(preview)
        }
        // A refused read shows the same notice as an unreadable editor.
        if (!admitted) showPhraseNotice("当前输入框无法分句发送")
    }

    internal fun renderInto(hostContext: FeatureHostContext) {
        // Draws only for a live context of the Phrases overlay; any other context throws instead
        // of binding controls to a dead capability.
        require(hostContext.surface.overlay == OverlaySurface.Phrases && featureHost.isCurrent(hostContext)) {
            "Phrase library rendered with a stale interaction capability"
        }
        // Recorded before building, so later notices re-render against this context.
        renderedHostContext = hostContext
        val headerHeightDp = 40
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), 0, dp(6), dp(4))
            addView(overlayHeader(hostContext), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(headerHeightDp)))
            notice?.let { message ->
                addView(AkUi.text(context, message, 12f, uiColors.DANGER).apply { maxLines = 2 })
            }
            // The tag panel's height comes from the keyboard height less the header; the result
            // list then takes what is left.
            val tagPanelHeightDp = PhraseLibraryOverlaySpec.tagPanelHeight(KeyboardTokens.PHRASE_LIBRARY_KEYBOARD_HEIGHT_DP - headerHeightDp)
            addView(
                ScrollView(context).apply { addView(tagPanel(hostContext)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tagPanelHeightDp)),
            )
            addView(
                ScrollView(context).apply { addView(resultList(hostContext)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(PhraseLibraryOverlaySpec.GROUP_ROW_SPACING_DP) },
            )
        }
        overlayContainer.addView(panel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun tagPanel(hostContext: FeatureHostContext): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Without tags only the empty text is drawn and the rows are skipped.
        if (data.tags.isEmpty()) {
            addView(AkUi.text(context, PhraseLibraryOverlaySpec.tagPanelEmptyText, 13f, uiColors.KEYBOARD_MUTED))
            return@apply
        }
        // Each row has a bold title, then a chip strip that scrolls sideways and fills the rest of
        // the width.
        state.tagRows.forEach { row ->
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(AkUi.text(context, row.title, 12f, uiColors.KEYBOARD_MUTED, Typeface.BOLD))
                addView(HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        row.tags.forEach { tag -> addView(tagChip(hostContext, tag.id, tag.displayName)) }
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(PhraseLibraryOverlaySpec.GROUP_TITLE_CHIP_SPACING_DP)
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(PhraseLibraryOverlaySpec.GROUP_ROW_SPACING_DP)
            })
        }
    }

    private fun tagChip(hostContext: FeatureHostContext, tagId: String, name: String): TextView {
        // Selection is read from state when the chip is built; a toggle re-renders the panel
        // instead of changing this view.
        val selected = tagId in state.selectedTagIds
        return AkUi.text(context, name, 13f, if (selected) uiColors.ACCENT else uiColors.KEYBOARD_INK).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), 0, dp(12), 0)
            isSelected = selected
            background = with(AkUi) {
                context.buttonBackground(if (selected) uiColors.ACCENT_SOFT else uiColors.KEYBOARD_CHIP, uiColors.KEYBOARD_CARD_PRESSED, 15)
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(PhraseLibraryOverlaySpec.TAG_CHIP_HEIGHT_DP)).apply {
                rightMargin = dp(6)
            }
            // A chip left over from a stale render ignores the tap.
            setOnClickListener { if (featureHost.isCurrent(hostContext)) toggleTag(tagId) }
        }
    }

    private fun resultList(hostContext: FeatureHostContext): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The spec decides when an empty text is shown; it is drawn above any items.
        state.resultsEmptyText?.let { empty ->
            addView(AkUi.text(context, empty, 13f, uiColors.KEYBOARD_MUTED).apply { gravity = Gravity.CENTER })
        }
        state.items.forEach { item ->
            addView(AkUi.text(context, item.text, 14f, uiColors.KEYBOARD_INK).apply {
                maxLines = PhraseLibraryOverlaySpec.RESULT_ITEM_MAX_LINES
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = with(AkUi) { context.buttonBackground(uiColors.KEYBOARD_CARD, uiColors.KEYBOARD_CARD_PRESSED, 10) }
                installPhraseItemGesture(this, item, hostContext)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(PhraseLibraryOverlaySpec.RESULT_ITEM_SPACING_DP)
            })
        }
    }

    /** A tap inserts the phrase; a long press opens its split-send preview. */
    @SuppressLint("ClickableViewAccessibility")
    private fun installPhraseItemGesture(view: View, item: PhraseLibraryItem, hostContext: FeatureHostContext) {
        // Per-item press state lives in these locals, shared by the touch listener and the
        // long-press runnable; each ACTION_DOWN resets them.
        var owner: SplitSendGestureOwner? = null
        // Set when the read for this press produces a preview; while it is set, moves drive the
        // preview instead of the tap slop.
        var preview: SplitSendPreviewState? = null
        var downRawX = 0f
        var downRawY = 0f
        var translationXDp = 0f
        var translationYDp = 0f
        // Once true, release never inserts the phrase, even if no preview appeared.
        var longPressed = false
        val longPress = Runnable {
            val pressOwner = owner ?: return@Runnable
            // Fires only if this press still owns the gesture, is still pressed (it did not turn
            // into a scroll) and the context is current.
            if (activeGestureOwner !== pressOwner || !view.isPressed || !featureHost.isCurrent(hostContext)) return@Runnable
            longPressed = true
            // The gesture is handed to the coordinator at the hold, before the read returns, with
            // the down position and the drag so far.
            splitSendCoordinatorProvider().setActiveSplitSendGestureState(
                ActiveSplitSendGesture(pressOwner, downRawX, downRawY, translationXDp, translationYDp),
            )
            // Only a preview from the callback is recorded; a failed read leaves preview null.
            beginPhraseSplitSendPreview(hostContext, item, pressOwner) { preview = it }
        }
        view.isClickable = true
        view.setOnTouchListener { touched, event ->
            val density = context.resources.displayMetrics.density
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning false on a stale context refuses the whole gesture, so its later
                    // events are not delivered to this view.
                    if (!featureHost.isCurrent(hostContext)) return@setOnTouchListener false
                    touched.isPressed = true
                    downRawX = event.rawX
                    downRawY = event.rawY
                    translationXDp = 0f
                    translationYDp = 0f
                    preview = null
                    longPressed = false
                    // Each press gets a fresh owner; storing it in activeGestureOwner replaces any
                    // earlier press in this overlay.
                    owner = SplitSendGestureOwner().also { activeGestureOwner = it }
                    mainHandler.postDelayed(longPress, PHRASE_LONG_PRESS_MS)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val pressOwner = owner ?: return@setOnTouchListener false
                    // Drag is kept in dp from the down point: at density 2, a 30 px drag downward
                    // gives 15 dp.
                    translationXDp = (event.rawX - downRawX) / density
                    translationYDp = (event.rawY - downRawY) / density
                    // A press that turns into a scroll is no longer a tap or a long press.
                    if (preview == null && (kotlin.math.abs(translationXDp) > PhraseItemSplitSendGesturePlan.TAP_SLOP_DP ||
                            kotlin.math.abs(translationYDp) > PhraseItemSplitSendGesturePlan.TAP_SLOP_DP)
                    ) {
                        mainHandler.removeCallbacks(longPress)
                        // Clearing the pressed state also blocks insertion on release, since
                        // InsertItem needs wasPressed.
                        touched.isPressed = false
                    }
                    // With a preview showing, the coordinator's gesture is updated only while it
                    // belongs to this press, and the coordinator decides whether the vertical drag
                    // cancels the preview; any state it returns replaces the local one.
                    preview?.let { current ->
                        val splitSend = splitSendCoordinatorProvider()
                        splitSend.currentActiveSplitSendGesture()?.takeIf { it.owner === pressOwner }?.let {
                            splitSend.setActiveSplitSendGestureState(it.copy(latestTranslationXDp = translationXDp, latestTranslationYDp = translationYDp))
                        }
                        splitSend.updateSplitSendPreviewCancellation(current, pressOwner, translationYDp)?.let { preview = it }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Removed first, so a hold can't fire after the finger lifts.
                    mainHandler.removeCallbacks(longPress)
                    val wasPressed = touched.isPressed
                    touched.isPressed = false
                    val pressOwner = owner ?: return@setOnTouchListener false
                    owner = null
                    // Ownership is given up only if no newer press has taken it.
                    if (activeGestureOwner === pressOwner) activeGestureOwner = null
                    val current = preview
                    // The coordinator is looked up only when the press reached a long press.
                    val splitSend = if (current != null || longPressed) splitSendCoordinatorProvider() else null
                    // The press counts as the current gesture only while the coordinator still
                    // shows this press's own preview.
                    val isCurrentGesture = current != null && splitSend?.currentSplitSendPreview() === current
                    // Without a current preview, gesture state left by this press is cleared so it
                    // does not outlive the touch.
                    if (!isCurrentGesture && splitSend?.currentActiveSplitSendGesture()?.owner === pressOwner) {
                        splitSend?.setActiveSplitSendGestureState(null)
                    }
                    // A system cancel leaves a current preview and its gesture to the preview overlay.
                    if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                        return@setOnTouchListener true
                    }
                    // The plan maps the preview status, the session, whether the phrase is still
                    // listed, and the final drag to a single release action.
                    val action = PhraseItemSplitSendGesturePlan.releaseAction(
                        isCurrentGesture = isCurrentGesture,
                        isCurrentMode = featureHost.isCurrent(hostContext),
                        isItemRemoved = state.items.none { it.id == item.id },
                        translationXDp = translationXDp,
                        translationYDp = translationYDp,
                    )
                    when (action) {
                        PhraseItemSplitSendReleaseAction.CancelPreview ->
                            current?.let { splitSend?.cancelSplitSendPreview(it, pressOwner) }
                        // Keeps the preview showing but ends this press's gesture state in the
                        // coordinator.
                        PhraseItemSplitSendReleaseAction.KeepPreview ->
                            if (splitSend?.currentActiveSplitSendGesture()?.owner === pressOwner) splitSend?.setActiveSplitSendGestureState(null)
                        // A plain tap only: pressed until release and never long-pressed.
                        PhraseItemSplitSendReleaseAction.InsertItem -> if (wasPressed && !longPressed) insertPhrase(hostContext, item)
                        PhraseItemSplitSendReleaseAction.None -> Unit
                    }
                    true
                }
                else -> false
            }
        }
    }
}
