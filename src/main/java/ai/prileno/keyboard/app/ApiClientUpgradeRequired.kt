package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ApiError

/**
 * The API client's upgrade-required callback, handed to the service.
 */
internal class ApiClientUpgradeRequired(
    private val service: AgentKeyboardImeService,
) : (ApiError.UpgradeRequired) -> Unit {
    override fun invoke(upgrade: ApiError.UpgradeRequired) {
        // The error is forwarded as received, with no filtering here.
        service.handleImeUpgradeRequired(upgrade)
    }
}
