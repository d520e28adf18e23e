/*
 * Decides what closing the paywall does. The retention offer is shown at most once per coordinator
 * instance, because after that every close dismisses.
 */
package ai.prileno.keyboard.app

internal class RomanticPaywallCloseCoordinator(
    hasPresentedRetentionOffer: Boolean = false,
) {
    var hasPresentedRetentionOffer = hasPresentedRetentionOffer
        private set

    fun action(
        membershipLifecycle: String?,
        purchaseIsIdle: Boolean,
        membershipResolutionTimedOut: Boolean = false,
    ): RomanticPaywallCloseAction {
        // Dismiss at once if the offer was already shown, if the purchase is not idle, or if the
        // membership lookup timed out.
        if (
            hasPresentedRetentionOffer ||
            purchaseIsIdle.not() ||
            membershipResolutionTimedOut
        ) {
            return RomanticPaywallCloseAction.DismissPaywall
        }
        return when (membershipLifecycle) {
            "loading" -> RomanticPaywallCloseAction.AwaitMembershipResolution
            "inactiveRevoked", "inactiveExpired" -> {
                // Set before returning, so the next close dismisses instead of offering again.
                hasPresentedRetentionOffer = true
                RomanticPaywallCloseAction.PresentRetentionOffer
            }
            else -> RomanticPaywallCloseAction.DismissPaywall
        }
    }

    companion object {
        const val MEMBERSHIP_RESOLUTION_TIMEOUT_MS = 3_000L
    }
}
