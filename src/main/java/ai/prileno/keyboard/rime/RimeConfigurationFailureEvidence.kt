/*
 * Defines a sealed, closed set of failure records, so a `when` over them can be exhaustive. Most
 * cases name the patch candidate involved and may add a preparation stage, the native deploy
 * failure, or an expected and observed deploy method. The three object cases carry no detail.
 */
package ai.prileno.keyboard.rime

sealed interface RimeConfigurationFailureEvidence {
    data class PatchPreparationFailed(
        val candidate: RimePatchCandidateRole,
        val stage: RimePatchPreparationStage,
    ) : RimeConfigurationFailureEvidence

    /**
     * Singleton with no fields: every reference is the same instance.
     */
    data object UnexpectedFailure : RimeConfigurationFailureEvidence

    /**
     * Keeps both deploy methods, so a reader of the record sees what differed.
     */
    data class NativeMethodMismatch(
        val candidate: RimePatchCandidateRole,
        val expected: NativeRimeDeployMethod,
        val observed: NativeRimeDeployMethod,
    ) : RimeConfigurationFailureEvidence

    data class AuthorityReceiptMismatch(
        val candidate: RimePatchCandidateRole,
    ) : RimeConfigurationFailureEvidence

    data class DiskReceiptMismatch(
        val candidate: RimePatchCandidateRole,
    ) : RimeConfigurationFailureEvidence

    data object PreviousPatchReadFailed : RimeConfigurationFailureEvidence

    data class NativeDeployFailed(
        val candidate: RimePatchCandidateRole,
        val failure: RimeNativeDeployFailure,
    ) : RimeConfigurationFailureEvidence

    data object MaintenanceUnavailable : RimeConfigurationFailureEvidence
}
