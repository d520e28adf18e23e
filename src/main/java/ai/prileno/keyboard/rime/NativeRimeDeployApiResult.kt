/*
 * The two outcomes of a native deploy call: a receipt on success, or a failure reason.
 */
package ai.prileno.keyboard.rime

sealed interface NativeRimeDeployApiResult {
    data class Succeeded(
        val receipt: NativeRimeDeployReceipt,
    ) : NativeRimeDeployApiResult

    data class Failed(
        val failure: RimeNativeDeployFailure,
    ) : NativeRimeDeployApiResult
}
