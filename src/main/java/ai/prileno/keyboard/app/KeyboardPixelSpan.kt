/*
 * Half-open pixel interval from start up to end; the init check throws when end precedes start, so
 * width is never negative.
 */
package ai.prileno.keyboard.app

internal data class KeyboardPixelSpan(
    val startPx: Int,
    val endExclusivePx: Int,
) {
    init {
        require(startPx <= endExclusivePx)
    }

    val widthPx: Int
        get() = endExclusivePx - startPx

    operator fun contains(pixel: Int): Boolean = pixel in startPx until endExclusivePx
}
