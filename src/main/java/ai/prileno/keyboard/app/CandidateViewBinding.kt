/*
 * Keeps one reusable controller per candidate TextView and turns touch and confirm-key gestures
 * into a submit of the currently bound target. bind stores the target with its isCurrent and
 * submit callbacks. handleTouch and handleKey track a single Press, keyed by device and down time,
 * and a qualifying release runs performCapturedClick, which clicks the view under a captured
 * Activation. activate, which every click reaches, submits at most once per activation and only
 * while eligible holds. Unbinding, detaching the view or binding a different target clears the
 * press and pending input events.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.StableSurfaceState
import ai.prileno.keyboard.rime.ime.ChineseCandidate
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView

/**
 * Stable bridge between [KeyboardInputView]'s durable candidate attachments and the framework
 * hit-testing, focus traversal, and confirmation callbacks of one recyclable [TextView].
 */
internal class CandidateViewBinding private constructor(
    private val view: TextView,
) {
    /** Committed only by a fully eligible framework completion for this exact attachment. */
    data class Target(
        val attachment: KeyboardInputView.Binding,
        val surface: StableSurfaceState,
        val candidate: ChineseCandidate,
    )

    /**
     * Pairs a target with the callbacks given at bind time. eligible compares instances by
     * identity, so a press captured before a rebind can no longer submit.
     */
    private class BoundTarget(
        val target: Target,
        val isCurrent: (Target) -> Boolean,
        val submit: (Target) -> Boolean,
    )

    /**
     * An in-progress gesture. A later event belongs to it only when its device id, down time and
     * pointer id or key code all match.
     */
    private sealed interface Press {
        val bound: BoundTarget
        val deviceId: Int
        val downTime: Long

        data class Touch(
            override val bound: BoundTarget,
            override val deviceId: Int,
            override val downTime: Long,
            val pointerId: Int,
        ) : Press

        data class Key(
            override val bound: BoundTarget,
            override val deviceId: Int,
            override val downTime: Long,
            val keyCode: Int,
        ) : Press
    }

    /**
     * Marks one click dispatch. consumed stops a second submit if activate runs again within the
     * same dispatch.
     */
    private class Activation(val bound: BoundTarget) {
        var consumed = false
    }

    private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop.toFloat()
    private var bound: BoundTarget? = null
    private var press: Press? = null
    private var activation: Activation? = null

    init {
        view.setOnTouchListener { _, event -> handleTouch(event) }
        view.setOnKeyListener { _, keyCode, event -> handleKey(keyCode, event) }
        view.setOnClickListener { activate() }
        // Losing focus cancels only key presses, because a key press needs focus both to start and
        // to complete.
        view.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && press is Press.Key) cancelPress()
        }
        view.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) = unbind()
            },
        )
    }

    fun bind(
        target: Target,
        isCurrent: (Target) -> Boolean,
        submit: (Target) -> Boolean,
    ) {
        // The same attachment and surface instances with an equal candidate id count as the same
        // target. The binding, its original callbacks and any live press are kept, so re-binding
        // during a gesture does not cancel it.
        val existing = bound?.target
        if (
            existing?.attachment === target.attachment &&
            existing.surface === target.surface &&
            existing.candidate.id == target.candidate.id
        ) {
            return
        }
        unbind()
        bound = BoundTarget(target, isCurrent, submit)
    }

    fun unbind() {
        bound = null
        cancelPress()
        // Drops click events already queued for the previous target.
        view.cancelPendingInputEvents()
    }

    private fun cancelPress() {
        press = null
        view.isPressed = false
    }

    /**
     * This is rechecked on down, move, release and click, so a target that was replaced, hidden,
     * disabled or no longer current at any step blocks the submit.
     */
    private fun eligible(expected: BoundTarget): Boolean =
        bound === expected && view.isAttachedToWindow && view.isShown &&
            view.isEnabled && view.isClickable && expected.isCurrent(expected.target)

    private fun handleTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancelPress()
                val expected = bound ?: return true
                // The initial touch must land strictly inside the view, without slop.
                if (event.pointerCount == 1 && eligible(expected) && inside(event.x, event.y, 0f)) {
                    // Tracks the pointer by id because its index can change in later events.
                    press = Press.Touch(expected, event.deviceId, event.downTime, event.getPointerId(0))
                    view.isPressed = true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                val active = matchingTouch(event) ?: return true
                val index = event.findPointerIndex(active.pointerId)
                if (
                    event.pointerCount != 1 ||
                    index < 0 ||
                    !eligible(active.bound) ||
                    !inside(event.getX(index), event.getY(index))
                ) {
                    cancelPress()
                }
            }

            MotionEvent.ACTION_UP -> {
                val active = matchingTouch(event) ?: return true
                val index = event.findPointerIndex(active.pointerId)
                val cleanUp = event.pointerCount == 1 &&
                    index >= 0 &&
                    inside(event.getX(index), event.getY(index)) &&
                    eligible(active.bound)
                // The press is cleared before clicking, so the state is already reset if submit
                // rebinds or re-enters.
                cancelPress()
                if (cleanUp) performCapturedClick(active.bound)
            }

            // A second finger, a cancel or a pointer-up abandons the matching press without
            // clicking.
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_UP,
            -> if (matchingTouch(event) != null) cancelPress()
        }
        // Every touch is consumed, so the framework's own tap-to-click never runs. Clicks come
        // only from performCapturedClick or direct performClick calls.
        return true
    }

    private fun matchingTouch(event: MotionEvent): Press.Touch? =
        (press as? Press.Touch)?.takeIf {
            it.deviceId == event.deviceId && it.downTime == event.downTime
        }

    /**
     * Right and bottom edges are exclusive. With a width of 100 and a slop of 0, x = 99.9 is
     * inside and x = 100 is outside.
     */
    private fun inside(x: Float, y: Float, slop: Float = touchSlop): Boolean =
        x >= -slop && y >= -slop && x < view.width + slop && y < view.height + slop

    private fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        if (!isConfirmKey(keyCode)) return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                when {
                    // Auto-repeat never starts a press. It only cancels the existing one when
                    // modifiers appear or eligibility is lost.
                    event.repeatCount > 0 -> matchingKey(keyCode, event).let { active ->
                        if (active != null && (!event.hasNoModifiers() || !eligible(active.bound))) {
                            cancelPress()
                        }
                    }

                    else -> {
                        // A fresh key-down always replaces any earlier press, touch or key, before
                        // it tries to start its own.
                        cancelPress()
                        val expected = bound ?: return true
                        if (
                            event.hasNoModifiers() &&
                            !event.isCanceled &&
                            view.hasFocus() &&
                            eligible(expected)
                        ) {
                            press = Press.Key(expected, event.deviceId, event.downTime, keyCode)
                            view.isPressed = true
                        }
                    }
                }
            }

            KeyEvent.ACTION_UP -> {
                // An up with no matching down, such as a key pressed before binding or on another
                // device, is consumed without action.
                val active = matchingKey(keyCode, event) ?: return true
                val cleanUp = event.hasNoModifiers() &&
                    !event.isCanceled &&
                    view.hasFocus() &&
                    eligible(active.bound)
                cancelPress()
                if (cleanUp) performCapturedClick(active.bound)
            }
        }
        return true
    }

    private fun matchingKey(keyCode: Int, event: KeyEvent): Press.Key? =
        (press as? Press.Key)?.takeIf {
            it.keyCode == keyCode && it.deviceId == event.deviceId && it.downTime == event.downTime
        }

    /**
     * Saves and restores the outer activation, so nested clicks see it and the field is reset even
     * if performClick throws.
     */
    private fun performCapturedClick(expected: BoundTarget) {
        val previous = activation
        activation = Activation(expected)
        try {
            view.performClick()
        } finally {
            activation = previous
        }
    }

    private fun activate() {
        val previous = activation
        // A click that did not come through performCapturedClick gets a fresh activation for the
        // current binding. With nothing bound, it does nothing.
        val protectedActivation = previous ?: run {
            val expected = bound ?: return
            Activation(expected)
        }
        if (protectedActivation.consumed) return
        protectedActivation.consumed = true
        activation = protectedActivation
        // Only a fresh activation cancels the press here; a captured one already did.
        if (previous == null) cancelPress()

        try {
            val expected = protectedActivation.bound
            if (eligible(expected) && expected.submit(expected.target)) {
                // Haptic feedback plays only when submit reports success.
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
        } finally {
            activation = previous
        }
    }

    companion object {
        /**
         * Reuses the instance stored in the view tag, so a recycled view keeps one set of
         * listeners.
         */
        fun install(view: TextView): CandidateViewBinding =
            (view.getTag(R.id.keyboard_candidate_binding) as? CandidateViewBinding)
                ?: CandidateViewBinding(view).also {
                    view.setTag(R.id.keyboard_candidate_binding, it)
                }

        /**
         * Walks the whole subtree and unbinds every tagged view.
         */
        fun unbindTree(view: View) {
            (view.getTag(R.id.keyboard_candidate_binding) as? CandidateViewBinding)?.unbind()
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) unbindTree(view.getChildAt(index))
            }
        }

        /**
         * Keys outside this set make handleKey return false, leaving them to other handlers.
         */
        private fun isConfirmKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_SPACE ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER
    }
}
