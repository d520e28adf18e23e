/*
 * Keeps the transaction, attempt, disk receipt, candidate identity and native deploy receipt from
 * one configuration attempt, and lets a caller check them against expected objects. Most checks
 * compare references (===), so an equal but distinct object fails.
 */
package ai.prileno.keyboard.rime

/**
 * Receipt compared by memory identity. Its proof witnesses the same transaction, attempt,
 * candidate, read-back receipt, and runtime instance.
 */
internal class ConfigurationAuthorityReceipt(
    private val transaction: RimeConfigurationTransactionCapability,
    private val attempt: RimeConfigurationAttemptCapability,
    private val diskReceipt: RimeDiskPreparationReceipt,
    val candidateIdentity: RimePatchCandidateIdentity,
    val nativeReceipt: NativeRimeDeployReceipt,
) {
    /**
     * True only if every link holds: the same transaction and attempt objects, an attempt tied to
     * that transaction and candidate, a disk receipt that proves the disk attempt, a matching
     * runtime identity string, and the expected method whenever the attempt names one.
     */
    internal fun proves(
        expectedTransaction: RimeConfigurationTransactionCapability,
        expectedAttempt: RimeConfigurationAttemptCapability,
        expectedCandidate: RimePatchCandidate,
        expectedRuntimeIdentity: String,
    ): Boolean =
        transaction === expectedTransaction &&
            attempt === expectedAttempt &&
            expectedAttempt.transaction === expectedTransaction &&
            expectedAttempt.candidate === expectedCandidate &&
            diskReceipt.proves(expectedAttempt.diskAttempt, expectedCandidate) &&
            candidateIdentity === expectedCandidate.identity &&
            nativeReceipt.runtimeIdentity == expectedRuntimeIdentity &&
            (expectedAttempt.expectedMethod == null || nativeReceipt.method == expectedAttempt.expectedMethod)
}
