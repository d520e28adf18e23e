/*
 * Lists the reasons named in unscoped gap bucket keys, each with its wire string.
 */
package ai.prileno.keyboard.app.adoption

enum class AdoptionUnscopedGapReason(val wireValue: String) {
    AuthenticationMissing("authentication_missing"),
    LineageMissing("lineage_missing"),
    ResumeMissing("resume_missing"),
    ResumeProofMismatch("resume_proof_mismatch"),
}
