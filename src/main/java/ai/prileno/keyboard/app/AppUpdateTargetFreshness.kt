package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateCheckResponse
import ai.prileno.keyboard.core.AppUpdateInstallTarget

internal object AppUpdateTargetFreshness {
    /** Confirm a fresh generation through its complete target identity. */
    fun matches(expected: AppUpdateInstallTarget, response: AppUpdateCheckResponse): Boolean =
        response.installTargetOrNull() == expected
}
