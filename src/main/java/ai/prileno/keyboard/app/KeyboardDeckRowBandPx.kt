/*
 * Pairs a row's vertical touch span with the vertical span of its drawn caps.
 */
package ai.prileno.keyboard.app

internal data class KeyboardDeckRowBandPx(
    val hitY: KeyboardPixelSpan,
    val capY: KeyboardPixelSpan,
)
