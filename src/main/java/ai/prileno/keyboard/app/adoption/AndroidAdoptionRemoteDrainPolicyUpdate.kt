/*
 * Result of storing a fetched policy: drain on, off, or rejected.
 */
package ai.prileno.keyboard.app.adoption

enum class AndroidAdoptionRemoteDrainPolicyUpdate {
    DrainEnabled,
    DrainDisabled,
    InvalidPolicy,
}
