/*
 * Sealed result of one payment reconciliation pass. None means there was nothing to act on.
 * PaymentInFlight, CoolingDown and AlreadyAttempted report the marker that blocked the pass.
 * Refreshed pairs the marker with the refresh result and with whether the marker was then removed.
 */
package ai.prileno.keyboard.app

internal sealed interface AndroidMembershipPaymentReconciliationRun {
    data object None : AndroidMembershipPaymentReconciliationRun

    data class PaymentInFlight(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationRun

    data class CoolingDown(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationRun

    data class AlreadyAttempted(
        val marker: AndroidMembershipPaymentReconciliationMarker,
    ) : AndroidMembershipPaymentReconciliationRun

    data class Refreshed(
        val marker: AndroidMembershipPaymentReconciliationMarker,
        val result: AndroidMembershipRefreshResult,
        val markerCleared: Boolean,
    ) : AndroidMembershipPaymentReconciliationRun
}
