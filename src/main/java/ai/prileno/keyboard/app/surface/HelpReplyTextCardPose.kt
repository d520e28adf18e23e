/*
 * Immutable drawing state for one card: item index, position, size, opacity, draw order, role and
 * emphasis values.
 */
package ai.prileno.keyboard.app.surface

/**
 * As a data class, two poses are equal only when all fourteen fields match.
 */
data class HelpReplyTextCardPose(
    val itemIndex: Int,
    val left: Float,
    val width: Float,
    val top: Float,
    val height: Float,
    val alpha: Float,
    val drawOrder: Int,
    val role: HelpReplyTextCardRole,
    val backgroundFromRole: HelpReplyTextCardRole,
    val backgroundToRole: HelpReplyTextCardRole,
    val backgroundProgress: Float,
    val isForeground: Boolean,
    val foregroundEmphasis: Float,
    val reviewedSurfaceEmphasis: Float,
)
