/*
 * A single-method contract that sends an update check request and returns its response directly.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateCheckRequest
import ai.prileno.keyboard.core.AppUpdateCheckResponse

fun interface AppUpdateRemoteChecker {
    fun check(request: AppUpdateCheckRequest): AppUpdateCheckResponse
}
