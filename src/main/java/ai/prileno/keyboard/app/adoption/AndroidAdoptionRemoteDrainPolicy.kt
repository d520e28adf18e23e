/*
 * Persists a remote drain policy per scope in SharedPreferences as an enabled flag plus an expiry
 * in epoch milliseconds. Callers store fetched policies with update and read them back with
 * isEnabled and millisUntilRefresh. Both readers compare the stored expiry against the injected
 * clock, so a stored policy stops counting as enabled once its expiry passes, without being
 * rewritten.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import android.content.SharedPreferences
import java.time.Instant
import java.util.Locale

class AndroidAdoptionRemoteDrainPolicy(
    private val preferences: SharedPreferences,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    fun update(scope: String, policy: ProductAnalyticsClientPolicy): AndroidAdoptionRemoteDrainPolicyUpdate {
        // Exceptions from parsing the ISO-8601 instant become null, and an expiry at or before now
        // is also rejected.
        val expiresAtMs = runCatching { Instant.parse(policy.expiresAt).toEpochMilli() }.getOrNull()
            ?.takeIf { it > nowMs() }
        if (expiresAtMs == null) {
            // With both keys removed, isEnabled reads false and millisUntilRefresh returns 0, so
            // the scope reads as disabled and due for a fresh fetch.
            clear(scope)
            return AndroidAdoptionRemoteDrainPolicyUpdate.InvalidPolicy
        }
        preferences.edit()
            .putBoolean(key(scope, "enabled"), policy.enabled)
            .putLong(key(scope, "expires_at_ms"), expiresAtMs)
            .apply()
        return if (policy.enabled) {
            AndroidAdoptionRemoteDrainPolicyUpdate.DrainEnabled
        } else {
            AndroidAdoptionRemoteDrainPolicyUpdate.DrainDisabled
        }
    }

    fun isEnabled(scope: String): Boolean {
        return try {
            // Missing keys fall back to false and 0, so an unknown scope reads as disabled; a key
            // stored with another type throws ClassCastException, which is treated the same way.
            preferences.getBoolean(key(scope, "enabled"), false) &&
                preferences.getLong(key(scope, "expires_at_ms"), 0L) > nowMs()
        } catch (_: ClassCastException) {
            false
        }
    }

    fun millisUntilRefresh(scope: String, refreshAheadMs: Long): Long {
        require(refreshAheadMs >= 0L)
        val expiresAtMs = try {
            preferences.getLong(key(scope, "expires_at_ms"), 0L)
        } catch (_: ClassCastException) {
            return 0L
        }
        val nowMs = nowMs()
        if (expiresAtMs <= nowMs) {
            return 0L
        }
        val remainingMs = runCatching { Math.subtractExact(expiresAtMs, nowMs) }.getOrDefault(Long.MAX_VALUE)
        // Example: expiry 120000 ms away with refreshAheadMs 60000 gives 60000; expiry 30000 ms
        // away gives 0, meaning refresh now.
        return (remainingMs - refreshAheadMs).coerceAtLeast(0L)
    }

    private fun clear(scope: String) {
        preferences.edit()
            .remove(key(scope, "enabled"))
            .remove(key(scope, "expires_at_ms"))
            .apply()
    }

    private fun key(scope: String, suffix: String): String {
        return "adoption_v2.capture.${scope.lowercase(Locale.ROOT)}.$suffix"
    }
}
