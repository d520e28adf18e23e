/*
 * A native deploy gives runtime options with a receipt on success, or else a
 * RimeNativeDeployFailure.
 */
package ai.prileno.keyboard.rime

sealed interface RimeNativeDeployResult {
    data class Succeeded(
        val options: NativeRimeRuntimeOptions,
        val receipt: NativeRimeDeployReceipt,
    ) : RimeNativeDeployResult

    data class Failed(val failure: RimeNativeDeployFailure) : RimeNativeDeployResult
}
