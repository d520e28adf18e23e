/*
 * Turns the two-string array returned by the native deploy call into a typed result. decode checks
 * the array's shape, parses the first field as an integer code and maps each known code to a
 * success or a failure. For the per-method codes it also compares the second field with the
 * identity the caller expected, and validatedReceipt does that check for the success codes. A
 * malformed array, an unknown code or an identity that breaks the rule for its code all become the
 * Uncertain failure built by uncertain.
 */
package ai.prileno.keyboard.rime

object NativeRimeDeployWireDecoder {
    fun decode(
        expectedRuntimeIdentity: String,
        wire: Array<String>?,
    ): NativeRimeDeployApiResult {
        // A null array, or one with other than exactly two entries, is not read at all and yields
        // Uncertain.
        if (wire == null || wire.size != WIRE_FIELD_COUNT) {
            return uncertain()
        }

        // Non-numeric code text such as "x" makes toIntOrNull return null, so the result is
        // Uncertain rather than a thrown exception.
        val code = wire[WIRE_CODE_INDEX].toIntOrNull() ?: return uncertain()
        val observedRuntimeIdentity = wire[WIRE_IDENTITY_INDEX]
        return when (code) {
            // The three negative codes map straight to their failures, and the identity field is
            // ignored for them.
            NATIVE_RUNTIME_UNAVAILABLE ->
                NativeRimeDeployApiResult.Failed(RimeNativeDeployFailure.NativeUnavailable)

            NATIVE_RUNTIME_IDENTITY_MISMATCH ->
                NativeRimeDeployApiResult.Failed(RimeNativeDeployFailure.RuntimeIdentityMismatch)

            NATIVE_UNCERTAIN ->
                NativeRimeDeployApiResult.Failed(RimeNativeDeployFailure.Uncertain)

            NATIVE_INITIAL_DEPLOY_FAILED -> {
                // An initial-activation failure must come with an empty identity, and any
                // non-empty identity contradicts the code, so the result is Uncertain.
                if (observedRuntimeIdentity.isNotEmpty()) {
                    return uncertain()
                }
                NativeRimeDeployApiResult.Failed(
                    RimeNativeDeployFailure.OperationFailed(
                        NativeRimeDeployMethod.INITIAL_ACTIVATION,
                    ),
                )
            }

            NATIVE_INITIAL_ACTIVATION_SUCCEEDED -> {
                // Success needs an exact identity match, and validatedReceipt returns null
                // otherwise, which turns into Uncertain.
                val receipt = validatedReceipt(
                    expectedRuntimeIdentity = expectedRuntimeIdentity,
                    observedRuntimeIdentity = observedRuntimeIdentity,
                    method = NativeRimeDeployMethod.INITIAL_ACTIVATION,
                ) ?: return uncertain()

                NativeRimeDeployApiResult.Succeeded(receipt)
            }

            NATIVE_MAINTAINED_DEPLOY_FAILED -> {
                // A redeploy failure must echo the expected identity exactly, so expected "a" with
                // observed "b" gives Uncertain, not OperationFailed.
                if (observedRuntimeIdentity != expectedRuntimeIdentity) {
                    return uncertain()
                }
                NativeRimeDeployApiResult.Failed(
                    RimeNativeDeployFailure.OperationFailed(
                        NativeRimeDeployMethod.MAINTAINED_REDEPLOY,
                    ),
                )
            }

            NATIVE_MAINTAINED_REDEPLOY_SUCCEEDED -> {
                val receipt = validatedReceipt(
                    expectedRuntimeIdentity = expectedRuntimeIdentity,
                    observedRuntimeIdentity = observedRuntimeIdentity,
                    method = NativeRimeDeployMethod.MAINTAINED_REDEPLOY,
                ) ?: return uncertain()

                NativeRimeDeployApiResult.Succeeded(receipt)
            }

            else ->
                uncertain()
        }
    }

    private fun validatedReceipt(
        expectedRuntimeIdentity: String,
        observedRuntimeIdentity: String,
        method: NativeRimeDeployMethod,
    ): NativeRimeDeployReceipt? {
        if (observedRuntimeIdentity != expectedRuntimeIdentity) {
            return null
        }
        return NativeRimeDeployReceipt(
            runtimeIdentity = observedRuntimeIdentity,
            method = method,
        )
    }

    private fun uncertain(): NativeRimeDeployApiResult =
        NativeRimeDeployApiResult.Failed(RimeNativeDeployFailure.Uncertain)

    /**
     * The array has exactly two slots: the numeric code at index 0 and the runtime identity at
     * index 1.
     */
    private const val WIRE_FIELD_COUNT = 2
    private const val WIRE_CODE_INDEX = 0
    private const val WIRE_IDENTITY_INDEX = 1

    /**
     * Non-negative codes name an outcome for a specific deploy method, and negative codes report
     * conditions that carry no method.
     */
    private const val NATIVE_INITIAL_DEPLOY_FAILED = 0
    private const val NATIVE_INITIAL_ACTIVATION_SUCCEEDED = 1
    private const val NATIVE_MAINTAINED_DEPLOY_FAILED = 2
    private const val NATIVE_MAINTAINED_REDEPLOY_SUCCEEDED = 3
    private const val NATIVE_RUNTIME_UNAVAILABLE = -1
    private const val NATIVE_RUNTIME_IDENTITY_MISMATCH = -2
    private const val NATIVE_UNCERTAIN = -3
}
