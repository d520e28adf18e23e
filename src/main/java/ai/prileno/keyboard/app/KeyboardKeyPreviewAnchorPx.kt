/*
 * Carries a key's horizontal center and cap top, both in pixels.
 */
package ai.prileno.keyboard.app

data class KeyboardKeyPreviewAnchorPx(
    val centerXPx: Float,
    val capTopYPx: Float,
)
