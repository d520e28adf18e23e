package ai.prileno.keyboard.app

/** Expected marker state for a purchase-related reconciliation attempt. */
internal sealed interface AndroidMembershipPaymentReconciliationCommerceExpectation {

    /** No marker is expected before payment. */
    data object NoMarkerBeforePayment : AndroidMembershipPaymentReconciliationCommerceExpectation

    /** The exact owned [marker] is expected. */
    data class ExactOwnedMarker(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationCommerceExpectation
}
