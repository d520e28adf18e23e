/*
 * These are the inputs to the shift reducer: a timed shift tap, a typed letter, or a reset.
 */
package ai.prileno.keyboard.app

sealed interface KeyboardShiftEvent {
    data class TapShift(val nowMs: Long) : KeyboardShiftEvent
    data object LetterAccepted : KeyboardShiftEvent
    data object Reset : KeyboardShiftEvent
}
