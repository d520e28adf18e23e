/*
 * Outcome of a selection change with counts per input; unchanged means nothing was accepted or
 * removed.
 */
package ai.prileno.keyboard.app

data class OpeningImageSelectionMutationResult(
    val state: OpeningImageSelectionState,
    val acceptedCount: Int = 0,
    val duplicateCount: Int = 0,
    val rejectedFullCount: Int = 0,
    val changed: Boolean = false,
) {
    val unchanged: Boolean get() = !changed
}
