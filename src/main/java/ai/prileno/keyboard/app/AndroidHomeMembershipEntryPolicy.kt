package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.CreditSummary

object AndroidHomeMembershipEntryPolicy {
    private val settledLifecycles = setOf(
        "activeRenewing",
        "activeCancelled",
        "activeNonRenewing",
        "inactiveExpired",
        "inactiveRevoked",
    )
    private val settledSubscriptionStates = setOf(
        "activeRenewing",
        "activeCancelled",
        "expired",
        "revoked",
    )

    /**
     * Visible only when the membership lifecycle is settled, there is no active lifetime
     * membership and every subscription is in a settled state; missing credit state hides it.
     */
    fun isVisible(summary: CreditSummary?): Boolean {
        val membership = summary?.membership ?: return false
        if (summary.membershipLifecycle !in settledLifecycles) return false
        // An active lifetime membership hides the entry even when the lifecycle and all
        // subscriptions are settled.
        if (membership.lifetimeState == "active") return false
        // An empty subscription list passes, since all() over no elements is true.
        return membership.subscriptions.all { it.state in settledSubscriptionStates }
    }
}
