/*
 * Holds one snapshot of the host editor's selection and optional composing offsets, checked when
 * constructed, and derives where replacement text would begin.
 */
package ai.prileno.keyboard.app.typing

import kotlin.math.min

/** Selection and composing ranges observed in the host editor. */
data class HostProjectionEvidence(
    val selectionStart: Int,
    val selectionEnd: Int,
    val composingStart: Int? = null,
    val composingEnd: Int? = null,
) {
    init {
        require(selectionStart >= 0 && selectionEnd >= 0)
        // Composing bounds come as a pair: both null or both set.
        require((composingStart == null) == (composingEnd == null))
        if (composingStart != null && composingEnd != null) {
            require(composingStart >= 0 && composingEnd >= composingStart)
        }
    }

    /**
     * Composing start wins; otherwise the lower selection end, since selection may be reversed,
     * e.g. 7..3 gives 3.
     */
    val replacementStart: Int
        get() = composingStart ?: min(selectionStart, selectionEnd)
}
