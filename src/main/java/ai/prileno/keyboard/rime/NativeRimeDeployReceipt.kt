/*
 * Records the runtime identity and method of a successful deploy, and construction rejects a blank
 * identity.
 */
package ai.prileno.keyboard.rime

data class NativeRimeDeployReceipt(
    val runtimeIdentity: String,
    val method: NativeRimeDeployMethod,
) {
    init {
        require(runtimeIdentity.isNotBlank()) {
            "Native Rime deploy receipt identity must not be blank."
        }
    }
}
