/*
 * Maps a backend environment to the service's API client for that environment, as a function value
 * used in adoption composition.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment

internal class CurrentAdoptionCompositionApiClient(
    private val service: AgentKeyboardImeService,
) : (BackendEnvironment) -> AgentKeyboardApiClient {
    override fun invoke(environment: BackendEnvironment): AgentKeyboardApiClient =
        service.apiClient(environment)
}
