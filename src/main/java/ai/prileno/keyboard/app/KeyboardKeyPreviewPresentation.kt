/*
 * Holds the dp and sp sizes of a key preview's body, stem, corners, offsets and font.
 */
package ai.prileno.keyboard.app

data class KeyboardKeyPreviewPresentation(
    val widthDp: Float,
    val totalHeightDp: Float,
    val bodyHeightDp: Float,
    val stemWidthDp: Float,
    val cornerRadiusDp: Float,
    val stemCornerRadiusDp: Float,
    val edgeNudgeDp: Float,
    val keyOverlapDp: Float,
    val fontSizeSp: Float,
)
