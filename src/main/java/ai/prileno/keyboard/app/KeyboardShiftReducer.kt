/*
 * Computes the next shift state from the current state, the active profile and one event, as a
 * pure function that keeps nothing between calls. Callers must store the returned state and pass
 * it back with the next event, because the double-tap check reads the tap time kept inside
 * Shifted.
 */
package ai.prileno.keyboard.app

object KeyboardShiftReducer {
    const val DOUBLE_TAP_INTERVAL_MS: Long = 450L

    fun reduce(
        state: KeyboardShiftState,
        profile: KeyboardShiftProfile,
        event: KeyboardShiftEvent,
        doubleTapIntervalMs: Long = DOUBLE_TAP_INTERVAL_MS,
    ): KeyboardShiftState = when (event) {
        KeyboardShiftEvent.LetterAccepted -> when (state) {
            is KeyboardShiftState.Shifted -> KeyboardShiftState.Lowercase
            KeyboardShiftState.Lowercase, KeyboardShiftState.CapsLocked -> state
        }
        KeyboardShiftEvent.Reset -> KeyboardShiftState.Lowercase
        is KeyboardShiftEvent.TapShift -> when (profile) {
            KeyboardShiftProfile.ChineseDirectCaps -> when (state) {
                KeyboardShiftState.Lowercase -> KeyboardShiftState.CapsLocked
                is KeyboardShiftState.Shifted, KeyboardShiftState.CapsLocked -> KeyboardShiftState.Lowercase
            }
            KeyboardShiftProfile.Standard -> when (state) {
                KeyboardShiftState.Lowercase -> KeyboardShiftState.Shifted(event.nowMs)
                is KeyboardShiftState.Shifted -> {
                    val elapsed = event.nowMs - state.tappedAtMs
                    // A second tap within the interval locks caps, for example taps at 1000 and
                    // 1400 give an elapsed time of 400. A slower second tap turns shift off, and
                    // so does a clock that went backwards and gives a negative elapsed time.
                    if (elapsed in 0..doubleTapIntervalMs) {
                        KeyboardShiftState.CapsLocked
                    } else {
                        KeyboardShiftState.Lowercase
                    }
                }
                KeyboardShiftState.CapsLocked -> KeyboardShiftState.Lowercase
            }
        }
    }
}
