/*
 * Carries one selection-change callback's old and new selection and its composing offsets, all
 * non-null integers.
 */
package ai.prileno.keyboard.app.typing

internal data class HostSelectionDiagnosticCallback(
    val oldStart: Int,
    val oldEnd: Int,
    val newStart: Int,
    val newEnd: Int,
    val composingStart: Int,
    val composingEnd: Int,
)
