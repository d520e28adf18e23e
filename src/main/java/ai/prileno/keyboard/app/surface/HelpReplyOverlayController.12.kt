package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyOverlaySpec
import ai.prileno.keyboard.app.HelpReplyUtilityAction
import ai.prileno.keyboard.app.R
import ai.prileno.keyboard.app.SplitSendGesturePlan
import ai.prileno.keyboard.app.SplitSendPreviewState
import ai.prileno.keyboard.app.adoption.AndroidAdoptionObserver
import ai.prileno.keyboard.app.typing.FeatureHostContext
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Builds the help-reply utility column and runs the send button's gesture. Each gesture is tracked
 * through an owner token that is compared by identity, so callbacks from an older press can tell
 * they are stale.
 */
class HelpReplyOverlayController(
    private val context: Context,
    private val keyUtilityBackground: () -> StateListDrawable,
    private val setKeyboardIcon: (TextView, Int, Int) -> Unit,
    private val cancelSplitSendPreview: (SplitSendPreviewState, SplitSendGestureOwner) -> Boolean,
    private val updateSplitSendPreviewCancellation: (
        SplitSendPreviewState,
        SplitSendGestureOwner,
        Float
    ) -> SplitSendPreviewState?,
    private val isHelpReplyMode: () -> Boolean,
    private val getSplitSendPreview: () -> SplitSendPreviewState?,
    private val getActiveSplitSendGesture: () -> ActiveSplitSendGesture?,
    private val adoptionActionObserver: AndroidAdoptionObserver
) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only the most recent send press owns this token. A newer press replaces it, which makes
     * checks in earlier closures fail.
     */
    private var activeHelpReplyGestureOwner: SplitSendGestureOwner? = null

    private fun helpReplyTemplateLayoutEntryBackground(): StateListDrawable =
        StateListDrawable().apply {
            // Light palettes use a translucent black dashed outline.
            val strokeColor = if (getUiColors().isDark) {
                getUiColors().KEYBOARD_STROKE
            } else {
                0x33000000
            }
            addState(
                intArrayOf(android.R.attr.state_pressed),
                helpReplyTemplateLayoutEntryShape(strokeColor, getUiColors().KEY_PRESSED)
            )
            addState(
                intArrayOf(),
                helpReplyTemplateLayoutEntryShape(strokeColor, Color.TRANSPARENT)
            )
        }

    private fun helpReplyTemplateLayoutEntryShape(strokeColor: Int, fillColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fillColor)
            cornerRadius = dp(5).toFloat()
            // The dashed outline is 1dp wide, with 4dp dashes and 3dp gaps.
            setStroke(dp(1), strokeColor, dp(4).toFloat(), dp(3).toFloat())
        }

    private fun helpReplyUtilityColumn(hostContext: FeatureHostContext): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // While a reply is generating, the column is dimmed to 42% and its buttons are
            // disabled.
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
                            // A height of 0 with weight 1 lets the send button take whatever
                            // height the fixed-height buttons leave.
                            0
                        } else {
                            dp(HelpReplyOverlaySpec.utilityButtonHeightDp(action))
                        },
                        if (isFillAnchor) 1f else 0f
                    ).apply {
                        // Only the buttons after the first get the 8dp gap, so the column starts
                        // flush.
                        topMargin = if (index == 0) 0 else dp(8)
                    }
                )
            }
        }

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
            // The delete button shows only an icon, but its content description still carries the
            // label.
            text = if (action.id == "delete") "" else actionLabel
            contentDescription = actionLabel
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setTextColor(getUiColors().KEYBOARD_INK)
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
                setHelpReplyInteractionClickListener(hostContext) { actionHostContext ->
                    helpReplyUtilityButtonClick(this, action, actionHostContext)
                }
            } else {
                setOnClickListener(null)
            }
            // Clickable and focusable are set again because setOnClickListener makes a view
            // clickable even when it is disabled.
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
        // A disabled send button keeps no listeners, so no gesture can start on it.
        if (!enabled) {
            button.setOnTouchListener(null)
            button.setOnClickListener(null)
            return
        }

        var activePreview: SplitSendPreviewState? = null
        var activeGestureOwner: SplitSendGestureOwner? = null
        var startRawX = 0f
        var startRawY = 0f
        var deltaX = 0f
        var deltaY = 0f
        var longPressStarted = false

        fun sourceOwnsGesture(): Boolean =
            activeGestureOwner?.let { owner ->
                activeHelpReplyGestureOwner === owner &&
                    isCurrentHelpReplyInteraction(sourceHostContext)
            } == true

        // The preview owns the gesture only if this press's owner still matches all of these by
        // identity: the local token, the shared gesture, and the current preview, and help-reply
        // mode is still on.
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

        // Shared state is cleared only while it still belongs to this press, so a newer gesture's
        // state is never wiped.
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
                    setActiveSplitSendGesture(null)
                }
            }
            activeGestureOwner = null
        }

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
            // The check is repeated after the update call, because that call may have replaced the
            // preview or the gesture. A stale result is dropped.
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

        // Fires 340ms after the down event, and only if this press still owns the gesture and the
        // button is still pressed.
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
            setActiveSplitSendGesture(
                ActiveSplitSendGesture(owner, startRawX, startRawY, deltaX, deltaY)
            )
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
                    // The preview arrived after this press lost ownership, so it is cancelled
                    // rather than adopted.
                    clearOwnedGestureState(clearActivePreview = true)
                    activePreview = null
                    cancelSplitSendPreview(preview, owner)
                }
            }
        }

        fun finish(cancel: Boolean = true) {
            mainHandler.removeCallbacks(longPress)
            button.isPressed = false
            deltaX = 0f
            deltaY = 0f
            longPressStarted = false
            clearOwnedGestureState(clearActivePreview = cancel)
            activePreview = null
        }

        // Once ownership is lost, every later event except a new down clears this press's state
        // and goes unhandled.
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
                MotionEvent.ACTION_DOWN -> {
                    if (!isCurrentHelpReplyInteraction(sourceHostContext)) {
                        return@setOnTouchListener false
                    }
                    adoptionActionObserver.requestPreSendObservationArm()
                    // Stops the parent from intercepting the vertical drag that cancels the
                    // preview.
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    view.isPressed = true
                    startRawX = event.rawX
                    startRawY = event.rawY
                    deltaX = 0f
                    deltaY = 0f
                    longPressStarted = false
                    activePreview = null
                    // Each press gets a fresh owner, and any shared gesture left from an earlier
                    // press is dropped.
                    val owner = SplitSendGestureOwner()
                    activeGestureOwner = owner
                    activeHelpReplyGestureOwner = owner
                    setActiveSplitSendGesture(null)
                    mainHandler.removeCallbacks(longPress)
                    mainHandler.postDelayed(longPress, 340L)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Deltas are kept in dp. For example, 60px at density 3 gives 20dp.
                    deltaX = (event.rawX - startRawX) / context.resources.displayMetrics.density
                    deltaY = (event.rawY - startRawY) / context.resources.displayMetrics.density
                    if (activePreview != null) {
                        // A non-null preview here means the ownership check above passed, and that
                        // check requires a non-null owner.
                        val owner = requireNotNull(activeGestureOwner)
                        val active = getActiveSplitSendGesture()
                            ?.takeIf { it.owner === owner }
                            ?.copy(deltaXDp = deltaX, deltaYDp = deltaY)
                        setActiveSplitSendGesture(active)
                        updateOwnedPreviewCancellation()
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    // Reaching this point means currentGestureOwns passed, which needs a non-null
                    // owner.
                    val owner = requireNotNull(activeGestureOwner)
                    val pendingPreview = activePreview
                    val hadPreview = pendingPreview != null
                    val longPressed = longPressStarted
                    val cancelling = hadPreview &&
                        SplitSendGesturePlan.isCancelling(deltaY)
                    // When a preview exists, the shared gesture is kept, so the checks below can
                    // still match it against this owner.
                    finish(cancel = !hadPreview)
                    // Releasing past the cancel threshold cancels the preview, but only if it and
                    // the shared gesture are still this press's.
                    if (hadPreview && cancelling) {
                        if (
                            getSplitSendPreview() === pendingPreview &&
                            getActiveSplitSendGesture()?.owner === owner
                        ) {
                            cancelSplitSendPreview(requireNotNull(pendingPreview), owner)
                            return@setOnTouchListener true
                        }
                    }
                    // A release that does not cancel clears only the shared gesture. The preview
                    // itself is not cancelled here.
                    if (hadPreview) {
                        if (
                            getSplitSendPreview() === pendingPreview &&
                            getActiveSplitSendGesture()?.owner === owner
                        ) {
                            setActiveSplitSendGesture(null)
                        }
                    } else if (!longPressed) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        sendHelpReplyCandidateOrGenerate(sourceHostContext)
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    view.parent?.requestDisallowInterceptTouchEvent(false)
                    val owner = requireNotNull(activeGestureOwner)
                    // A system cancel keeps the preview only if it is still the current one for
                    // this owner. Otherwise everything is cleared.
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

    internal fun insertHelpReplyChoice(
        hostContext: FeatureHostContext,
        expectedPreview: SplitSendPreviewState,
        index: Int,
        text: String
    ) {
        // A choice from a help-reply interaction that is no longer current is ignored.
        if (!isCurrentHelpReplyInteraction(hostContext)) {
            return
        }
        performHelpReplyChoiceInsert(hostContext, expectedPreview, index, text)
    }
}
