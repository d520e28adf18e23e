/*
 * Five possible categories of an Alipay membership purchase outcome.
 */
package ai.prileno.keyboard.app

enum class AlipayMembershipPurchaseCategory {
    TargetObserved,
    SubmittedPendingBackend,
    LifetimeAlreadyOwned,
    LifetimeRenewalAcknowledgementRequired,
    PaymentNotSubmitted,
}
