/*
 * Keeps a keyboard view either live, with its own child views and a command binding, or inactive,
 * showing a placeholder while the keyboard children wait aside. bind() restores any set-aside
 * children and installs a fresh Binding. unbind() drops the binding, unbinds candidate views and
 * retires the gesture scope. A GestureScope is tied to one Binding, and its submit and
 * beginGesture calls fail once the view is rebound, unbound or the scope retires. Retiring a scope
 * runs every gesture cancellation still registered with it.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.TypingMode
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.InputCommand
import ai.prileno.keyboard.rime.ime.ChineseCandidate
import ai.prileno.keyboard.rime.ime.DocumentSessionId

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Collections
import java.util.IdentityHashMap

import kotlin.math.roundToInt

/**
 * A bound view shows the live keyboard, while an unbound view shows a passive placeholder and
 * keeps the keyboard children aside until the next bind.
 */
internal class KeyboardInputView(
    context: Context,
) : LinearLayout(context) {
    /**
     * Compared by identity, never by session id: each bind builds a new Binding, so a holder of an
     * older one is refused even when the session id is the same.
     */
    private var binding: Binding? = null
    /**
     * Only the scope last returned by newGestureScope; clearScope sets it back to null when that
     * scope retires.
     */
    private var gestureScope: GestureScope? = null
    /**
     * Non-null only while the placeholder is shown; it holds the removed keyboard children in
     * their original order.
     */
    private var activeChildren: List<View>? = null

    /** Client-only expanded-panel state. */
    internal var candidatePanelExpanded: Boolean = false
    internal var renderedRailPresentation: T9RailPresentation =
        T9RailPlan.EMPTY

    /** Client-only scroll offset of the expanded candidate panel. */
    internal var expandedCandidatePanelScrollY: Int = 0

    /** Signature of the key rows currently rendered. */
    internal var renderedKeyRowsSignature: KeyRowsSignature? = null

    /**
     * A null signature can equal no computed KeyRowsSignature, so the next comparison always
     * counts as a change.
     */
    internal fun resetTypingProjection() {
        renderedKeyRowsSignature = null
        renderedRailPresentation = T9RailPlan.EMPTY
        candidatePanelExpanded = false
        expandedCandidatePanelScrollY = 0
    }

    fun bind(
        sessionId: DocumentSessionId,
        submit: (DocumentSessionId, InputCommand, (CommandResult) -> Unit) -> Boolean,
    ) {
        // Unbinding first retires the old scope and cancels its gestures before the new binding
        // exists.
        unbind()
        showActiveProjection()
        binding = Binding(sessionId, submit)
    }

    fun unbind() {
        binding = null
        CandidateViewBinding.unbindTree(this)
        retireGestureScope()
    }

    internal fun currentBinding(): Binding? = binding

    internal fun isCurrentBinding(expected: Binding): Boolean =
        binding === expected

    /**
     * Submits a command through [expected] without creating a gesture scope; fails when the view
     * is no longer bound to [expected].
     */
    internal fun submitFromBinding(
        expected: Binding,
        command: InputCommand,
    ): Boolean = binding === expected &&
        expected.submit(
            expected.sessionId,
            command,
        ) {}

    /**
     * The old scope is retired even when this returns null because the view is unbound;
     * gestureScope is then left null.
     */
    fun newGestureScope(): GestureScope? {
        retireGestureScope()
        return binding?.let { GestureScope(this, it) }?.also { gestureScope = it }
    }

    /**
     * Data-class equality compares every field, including the candidate list element by element,
     * so any change in one of them yields a different signature.
     */
    internal data class KeyRowsSignature(
        val mode: TypingMode,
        val pinyinLayout: PinyinKeyboardLayout,
        val shiftPresentation: KeyboardShiftPresentation,
        val symbolPage: KeyboardPage,
        val symbolLanguage: KeyboardSymbolLanguage,
        val returnKeyTitle: String,
        val geometryWidthKey: KeyGeometryWidthKey?,
        val fontScale: Float,
        val palette: AkUi.Palette,
        val expandedPanelCandidates: List<ChineseCandidate>?,
    )

    /**
     * Distinguishes a measured width from a fallback one, so a later real measurement yields a
     * distinct signature even when the width value is unchanged.
     */
    internal data class KeyGeometryWidthKey(
        val widthPx: Int,
        val isMeasured: Boolean,
    )

    fun cancelGestureScope() {
        gestureScope?.cancelGestures()
    }

    fun retireGestureScope() {
        gestureScope?.retire()
    }

    fun showInactiveProjection(
        backgroundColor: Int,
        textColor: Int,
        heightDp: Int,
    ) {
        unbind()
        resetTypingProjection()
        // When the placeholder is already shown, this returns early, and the colors and height
        // passed in this call are not applied.
        if (activeChildren != null) return
        // Taken before removeAllViews so showActiveProjection can add the same child instances
        // back.
        activeChildren = (0 until childCount).map(::getChildAt)
        removeAllViews()
        setBackgroundColor(backgroundColor)
        // Height is converted from dp to pixels and rounded, for example 200 dp at density 2.75
        // gives 550 px.
        addView(
            TextView(context).also { placeholder ->
                placeholder.text = INACTIVE_MESSAGE
                placeholder.contentDescription = INACTIVE_MESSAGE
                placeholder.gravity = Gravity.CENTER
                placeholder.textSize = 16f
                placeholder.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                placeholder.setTextColor(textColor)
                placeholder.isClickable = false
                placeholder.isFocusable = false
            },
            LayoutParams(LayoutParams.MATCH_PARENT, (heightDp * resources.displayMetrics.density).roundToInt()),
        )
    }

    private fun showActiveProjection() {
        // With no set-aside children, the current children stay as they are.
        val children = activeChildren ?: return
        removeAllViews()
        children.forEach(::addView)
        activeChildren = null
    }

    private fun clearScope(scope: GestureScope) {
        if (gestureScope === scope) gestureScope = null
    }

    class Binding(
        val sessionId: DocumentSessionId,
        val submit: (DocumentSessionId, InputCommand, (CommandResult) -> Unit) -> Boolean,
    )

    class GestureScope(
        private val view: KeyboardInputView,
        private val binding: Binding,
    ) {
        /**
         * An identity set registers two equal lambdas separately, and endGesture removes only the
         * exact instance passed to beginGesture.
         */
        private val gestureCancellations = Collections.newSetFromMap(
            IdentityHashMap<() -> Unit, Boolean>(),
        )
        private var retired = false

        fun submit(
            command: InputCommand,
            terminal: (CommandResult) -> Unit = {},
        ): Boolean {
            // Returns false without calling the submit function once the scope is retired or the
            // view holds a different Binding.
            if (retired || view.binding !== binding) return false
            return binding.submit(binding.sessionId, command, terminal)
        }

        fun isCurrent(): Boolean =
            !retired && view.binding === binding

        fun beginGesture(cancel: () -> Unit): Boolean {
            if (!isCurrent()) return false
            gestureCancellations.add(cancel)
            // The binding may have changed meanwhile; recheck after registering and cancel
            // this gesture instead of leaving a stale cancellation behind.
            if (isCurrent()) return true
            gestureCancellations.remove(cancel)
            cancel()
            return false
        }

        fun endGesture(cancel: () -> Unit) {
            gestureCancellations.remove(cancel)
        }

        fun cancelGestures() {
            // The callbacks are copied and the set is cleared before any of them runs, so a
            // callback calling endGesture does not change the set mid-iteration. runCatching keeps
            // one failing callback from skipping the rest.
            val callbacks = gestureCancellations.toList()
            gestureCancellations.clear()
            callbacks.forEach { cancel -> runCatching { cancel() } }
        }

        fun retire() {
            // Repeated calls do nothing, so gestures are cancelled only once per scope.
            if (retired) return
            retired = true
            cancelGestures()
            // The view's field is cleared only if it still points at this scope, so a newer scope
            // is left in place.
            view.clearScope(this)
        }
    }

    companion object {
        const val INACTIVE_MESSAGE = "重新点击输入框"
    }
}
