/*
 * One popup choice: its value, label, font size in sp, and vertical glyph offset in dp.
 */
package ai.prileno.keyboard.app

internal data class KeyboardPopupOption(
    val value: String,
    val label: String,
    val fontSizeSp: Float,
    val glyphOffsetYDp: Float,
)
