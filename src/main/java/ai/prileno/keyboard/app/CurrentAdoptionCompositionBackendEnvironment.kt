/*
 * Supplies the service's current backend environment, looking it up again on every call.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

internal class CurrentAdoptionCompositionBackendEnvironment(
    private val service: AgentKeyboardImeService,
) : () -> BackendEnvironment {
    override fun invoke(): BackendEnvironment =
        service.backendEnvironment()
}
