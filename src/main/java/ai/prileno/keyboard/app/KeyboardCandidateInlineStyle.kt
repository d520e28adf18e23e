/*
 * Per-rank text size, padding and height for one inline candidate.
 */
package ai.prileno.keyboard.app

data class KeyboardCandidateInlineStyle(
    val isPrimary: Boolean,
    val textSizeSp: Float,
    val horizontalPaddingDp: Float,
    val heightDp: Float,
)
