/*
 * Millisecond delays and polling bounds for split sends, the Return press and its verification.
 */
package ai.prileno.keyboard.app

internal object SplitSendTimingPlan {
    const val BEFORE_RETURN_STABILIZATION_MS = 360L
    const val INTER_MESSAGE_DELAY_MS = 220L
    const val RETURN_VERIFICATION_POLL_MS = 50L
    const val RETURN_VERIFICATION_TIMEOUT_MS = 900L
}
