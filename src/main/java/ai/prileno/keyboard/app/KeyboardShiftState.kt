/*
 * Holds the three shift states and maps each one to how it is shown; Shifted records its tap time
 * so the reducer can detect a double tap.
 */
package ai.prileno.keyboard.app

sealed interface KeyboardShiftState {
    data object Lowercase : KeyboardShiftState
    data class Shifted(val tappedAtMs: Long) : KeyboardShiftState
    data object CapsLocked : KeyboardShiftState
}

val KeyboardShiftState.presentation: KeyboardShiftPresentation
    get() = when (this) {
        KeyboardShiftState.Lowercase -> KeyboardShiftPresentation.Off
        is KeyboardShiftState.Shifted -> KeyboardShiftPresentation.Once
        KeyboardShiftState.CapsLocked -> KeyboardShiftPresentation.Locked
    }
