/*
 * Caches one app update check response in SharedPreferences as JSON, together with an expiry time.
 * Load returns the response only while it is unexpired and parses; an expired, blank or
 * unparseable entry is cleared and yields null.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateCheckResponse
import android.content.SharedPreferences

class SharedPreferencesAppUpdateCache(
    private val preferences: SharedPreferences,
) : AppUpdateCache {
    override fun load(nowEpochMs: Long): AppUpdateCheckResponse? {
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        val payload = preferences.getString(KEY_RESPONSE, null)
        // A missing expiry reads as 0, so an absent entry counts as expired, and an expiry equal
        // to now is also expired.
        if (expiresAt <= nowEpochMs || payload.isNullOrBlank()) {
            clear()
            return null
        }
        return runCatching { AppUpdateCheckResponse.fromJson(payload) }
            .getOrElse {
                clear()
                null
            }
    }

    override fun save(response: AppUpdateCheckResponse, expiresAtEpochMs: Long) {
        val saved = preferences.edit()
            .putString(KEY_RESPONSE, response.toJsonString())
            .putLong(KEY_EXPIRES_AT, expiresAtEpochMs)
            .commit()
        // commit writes synchronously and returns whether the write succeeded; false throws
        // IllegalStateException.
        check(saved) { "unable to persist app update cache" }
    }

    override fun clear() {
        // apply writes in the background and reports no failure.
        preferences.edit()
            .remove(KEY_RESPONSE)
            .remove(KEY_EXPIRES_AT)
            .apply()
    }

    private companion object {
        const val KEY_RESPONSE = "app_update_cache_response"
        const val KEY_EXPIRES_AT = "app_update_cache_expires_at"
    }
}
