/*
 * Billing channel names as string constants; only the direct channel is defined.
 */
package ai.prileno.keyboard.core

object BillingChannels {
    const val DIRECT = "direct"
}
