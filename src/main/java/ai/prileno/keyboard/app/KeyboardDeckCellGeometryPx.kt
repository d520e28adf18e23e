/*
 * Pixel x-spans for one deck cell's touch area and drawn cap, keyed by id.
 */
package ai.prileno.keyboard.app

internal data class KeyboardDeckCellGeometryPx(
    val id: String,
    val hitX: KeyboardPixelSpan,
    val capX: KeyboardPixelSpan,
    val usesCanonicalCap: Boolean,
)
