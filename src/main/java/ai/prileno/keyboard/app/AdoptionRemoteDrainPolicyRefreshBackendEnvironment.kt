/*
 * Wraps the service's backend-environment lookup as a supplier function.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

/**
 * Supplies the service's current `backendEnvironment`.
 */
internal class AdoptionRemoteDrainPolicyRefreshBackendEnvironment(
    private val service: AgentKeyboardImeService,
) : () -> BackendEnvironment {
    /**
     * Looked up on every invocation; this object caches no value.
     */
    override fun invoke(): BackendEnvironment =
        service.backendEnvironment()
}
