/*
 * Holds pixel coordinates of a key preview's body edges, stem center and tip, and text center.
 */
package ai.prileno.keyboard.app

data class KeyboardKeyPreviewPlacementPx(
    val bodyLeftPx: Float,
    val bodyTopPx: Float,
    val bodyRightPx: Float,
    val bodyBottomPx: Float,
    val stemCenterXPx: Float,
    val stemTipYPx: Float,
    val textCenterXPx: Float,
    val textCenterYPx: Float,
)
