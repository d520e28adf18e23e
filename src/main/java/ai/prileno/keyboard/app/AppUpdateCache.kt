/*
 * Caches one update check response with an expiry time, read against a given current time.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateCheckResponse

interface AppUpdateCache {
    fun load(nowEpochMs: Long): AppUpdateCheckResponse?
    fun save(response: AppUpdateCheckResponse, expiresAtEpochMs: Long)
    fun clear()
}
