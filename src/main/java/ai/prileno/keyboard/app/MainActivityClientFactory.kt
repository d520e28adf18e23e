/*
 * Wraps the activity's client method as a function from a backend environment to an API client,
 * with each call delegating to the activity.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment

@Suppress("UNUSED_PARAMETER")
internal class MainActivityClientFactory(
    private val activity: MainActivity,
) : (BackendEnvironment) -> AgentKeyboardApiClient {
    override fun invoke(environment: BackendEnvironment): AgentKeyboardApiClient =
        activity.client(environment)
}
