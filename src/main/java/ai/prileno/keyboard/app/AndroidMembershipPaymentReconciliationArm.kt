package ai.prileno.keyboard.app

/** Result of arming a payment-reconciliation marker. */
internal sealed interface AndroidMembershipPaymentReconciliationArm {

    /** [marker] is now durably held. */
    data class Armed(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationArm

    /** A marker was already pending. */
    data object AlreadyPending : AndroidMembershipPaymentReconciliationArm

    /** Durable mutation or read-back did not prove ownership. */
    data object StorageFailed : AndroidMembershipPaymentReconciliationArm
}
