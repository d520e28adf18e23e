/*
 * Fixes one letter preview's sizes and derives the offsets that place the preview over its key.
 */
package ai.prileno.keyboard.app

import kotlin.math.max

object KeyboardKeyPreviewSpec {
    const val shadowBleedDp = 4f

    val letter = KeyboardKeyPreviewPresentation(
        widthDp = 54f,
        totalHeightDp = 60f,
        bodyHeightDp = 46f,
        stemWidthDp = 24f,
        cornerRadiusDp = 12f,
        stemCornerRadiusDp = 5f,
        edgeNudgeDp = 9f,
        keyOverlapDp = 7f,
        fontSizeSp = 31f,
    )

    /**
     * Leading gives +9 and Trailing gives -9, so the preview shifts 9 dp inward; Center adds no
     * shift.
     */
    fun horizontalOffsetDp(alignment: KeyboardPopupAlignment): Float =
        when (alignment) {
            KeyboardPopupAlignment.Leading -> letter.edgeNudgeDp
            KeyboardPopupAlignment.Center -> 0f
            KeyboardPopupAlignment.Trailing -> -letter.edgeNudgeDp
        }

    /**
     * Lifts the preview above the key and leaves some overlap: -60 + 7 = -53 dp.
     */
    fun verticalOffsetDp(): Float = -letter.totalHeightDp + letter.keyOverlapDp

    /**
     * Uses -(48 - 53) + 4 = 9, and max(6, 9) gives 9 dp of top padding.
     */
    fun rootTopPaddingDp(): Float = max(EXISTING_ROOT_TOP_PADDING_DP, -(48f + verticalOffsetDp()) + 4f)

    private const val EXISTING_ROOT_TOP_PADDING_DP = 6f
}
