/*
 * Computes pixel geometry for a preview bubble from its key's anchor. The body is centered over
 * the key plus an alignment offset, then clamped to stay 4dp inside the layer edges. The stem and
 * its tip always stay on the key.
 */
package ai.prileno.keyboard.app

object KeyboardKeyPreviewPlacementPlan {
    fun place(
        layerWidthPx: Float,
        anchor: KeyboardKeyPreviewAnchorPx,
        density: Float,
        alignment: KeyboardPopupAlignment,
    ): KeyboardKeyPreviewPlacementPx {
        require(density > 0f)
        val spec = KeyboardKeyPreviewSpec.letter
        val bodyWidthPx = spec.widthDp * density
        val bodyHeightPx = spec.bodyHeightDp * density
        val edgeMarginPx = 4f * density
        val minBodyLeft = edgeMarginPx
        val maxBodyLeft = layerWidthPx - edgeMarginPx - bodyWidthPx
        // Throws when no position fits, meaning the layer is narrower than the body width plus
        // 8dp.
        require(maxBodyLeft >= minBodyLeft) { "Preview layer is too narrow: $layerWidthPx" }

        val idealLeft =
            anchor.centerXPx -
                bodyWidthPx / 2f +
                KeyboardKeyPreviewSpec.horizontalOffsetDp(alignment) * density
        // For example, at density 2 an 80px body on a 400px layer may start anywhere in 8..312, so
        // an ideal left of -20 becomes 8 while the stem stays at the key's x.
        val bodyLeft = idealLeft.coerceIn(minBodyLeft, maxBodyLeft)
        val bodyTop = anchor.capTopYPx + KeyboardKeyPreviewSpec.verticalOffsetDp() * density

        return KeyboardKeyPreviewPlacementPx(
            bodyLeftPx = bodyLeft,
            bodyTopPx = bodyTop,
            bodyRightPx = bodyLeft + bodyWidthPx,
            bodyBottomPx = bodyTop + bodyHeightPx,
            stemCenterXPx = anchor.centerXPx,
            stemTipYPx = anchor.capTopYPx + spec.keyOverlapDp * density,
            textCenterXPx = bodyLeft + bodyWidthPx / 2f,
            textCenterYPx = bodyTop + bodyHeightPx / 2f,
        )
    }
}
