package ai.prileno.keyboard.app

/**
 * What the romantic paywall shows: its plans, the wait for membership to resolve after a close,
 * or the lifetime retention offer over the plans (the three outcomes of RomanticPaywallCloseAction).
 */
internal enum class RomanticPaywallStage {
    Plans,
    AwaitingMembershipResolution,
    RetentionOffer,
}
