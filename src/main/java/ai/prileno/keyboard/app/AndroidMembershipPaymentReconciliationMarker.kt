/*
 * Describes a pending payment reconciliation; the gate compares markers by markerID alone.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipPaymentReconciliationMarker(
    val markerID: String,
    val authorityScope: AndroidMembershipAuthorityScope,
    val createdAtEpochMillis: Long,
    val lastAttemptAtEpochMillis: Long?
)
