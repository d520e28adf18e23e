/*
 * Hands any upgrade-required API error to the activity's main-app upgrade handling without
 * changing it.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ApiError

class ClientUpgradeHandler(private val activity: MainActivity) : (ApiError.UpgradeRequired) -> Unit {
    override fun invoke(error: ApiError.UpgradeRequired) {
        activity.handleMainAppUpgradeRequired(error)
    }
}
