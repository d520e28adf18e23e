/*
 * Groups one deck row's vertical band with the cells laid out in it.
 */
package ai.prileno.keyboard.app

internal data class KeyboardDeckRowGeometryPx(
    val band: KeyboardDeckRowBandPx,
    val cells: List<KeyboardDeckCellGeometryPx>,
)
