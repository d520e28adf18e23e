/*
 * Possible outcomes of closing the paywall, as chosen by RomanticPaywallCloseCoordinator.action.
 */
package ai.prileno.keyboard.app

internal enum class RomanticPaywallCloseAction {
    AwaitMembershipResolution,
    PresentRetentionOffer,
    DismissPaywall,
}
