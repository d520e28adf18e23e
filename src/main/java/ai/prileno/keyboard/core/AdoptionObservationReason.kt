/*
 * Reasons attached to an observation, each with a wire string; None stands for no reason.
 */
package ai.prileno.keyboard.core

enum class AdoptionObservationReason(val wireValue: String) {
    None("none"),
    ProofMissing("proof_missing"),
    ProofStale("proof_stale"),
    // Several local reasons share the "proof_incomplete" wire value.
    ProofIncomplete("proof_incomplete"),
    /**
     * Since these share a wire value, only the entry itself tells them apart locally; matching by
     * wire string alone could not recover which one was meant.
     */
    ProofAfterAction("proof_incomplete"),
    ProofWindowed("proof_incomplete"),
    SecureInput("proof_incomplete"),
    AnchorInvalid("anchor_invalid"),
    OwnershipInvalid("ownership_invalid"),
    LifecyclePredecessorMissing("lifecycle_predecessor_missing"),
    DispatchRejected("dispatch_rejected"),
    DispatchUnknown("dispatch_unknown"),
    CaptureGap("capture_gap"),
    ScopeMismatch("scope_mismatch"),
    RosterMismatch("roster_mismatch"),
    OperationMismatch("operation_mismatch")
}
