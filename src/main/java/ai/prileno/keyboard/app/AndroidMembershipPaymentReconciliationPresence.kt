/*
 * Three-valued presence, with Indeterminate kept separate from both Absent and Present.
 */
package ai.prileno.keyboard.app

internal enum class AndroidMembershipPaymentReconciliationPresence {
    Absent,
    Present,
    Indeterminate
}
