package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

/**
 * Permits Alipay only when the backend is Prod and the distribution channel is exactly "direct".
 */
object AndroidAlipayRuntimePolicy {
    fun allows(
        backendEnvironment: BackendEnvironment,
        distributionChannel: String,
    ): Boolean = backendEnvironment == BackendEnvironment.Prod &&
        distributionChannel == "direct"
}
