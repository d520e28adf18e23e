package ai.prileno.keyboard.app

/** Durable marker ownership result for one current-authority claim. */
internal sealed interface AndroidMembershipPaymentReconciliationClaim {

    /** [marker] exists for the current authority but was not claimed by this call. */
    data class Waiting(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationClaim

    /** This call owns the claim on [marker]. */
    data class Claimed(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationClaim

    /** No marker is available to claim. */
    data object None : AndroidMembershipPaymentReconciliationClaim
}
