/*
 * Reasons a native deploy can fail; only OperationFailed carries data, the NativeRimeDeployMethod
 * that was attempted, while the other four cases are singletons.
 */
package ai.prileno.keyboard.rime

sealed interface RimeNativeDeployFailure {
    data class OperationFailed(val attemptedMethod: NativeRimeDeployMethod) : RimeNativeDeployFailure
    data object NativeUnavailable : RimeNativeDeployFailure
    data object DataUnavailable : RimeNativeDeployFailure
    data object RuntimeIdentityMismatch : RimeNativeDeployFailure
    data object Uncertain : RimeNativeDeployFailure
}
