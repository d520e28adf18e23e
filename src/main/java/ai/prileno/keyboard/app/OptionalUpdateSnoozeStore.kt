/*
 * Stores a snooze for one optional update release in SharedPreferences. The stored release id,
 * build and expiry decide whether to prompt again, and any stale or mismatched record is cleared.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateInstallTarget
import android.content.SharedPreferences

internal class OptionalUpdateSnoozeStore(
    private val preferences: SharedPreferences,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * requireNotNull throws when the release has no id. commit writes synchronously, and a failed
     * write raises an exception instead of failing silently.
     */
    fun snooze(target: AppUpdateInstallTarget) {
        val releaseId = requireNotNull(target.release.id)
        val now = nowEpochMs()
        val committed = preferences.edit()
            .putString(KEY_RELEASE_ID, releaseId)
            .putLong(KEY_TARGET_BUILD, target.release.build)
            .putLong(KEY_UNTIL, now + SNOOZE_DURATION_MS)
            .commit()
        if (!committed) {
            throw IllegalStateException("unable to persist optional update snooze")
        }
    }

    /**
     * Manual checks and releases without an id always prompt. A stored record for a different
     * release id or build is cleared before prompting.
     */
    fun shouldPrompt(target: AppUpdateInstallTarget, manual: Boolean): Boolean {
        if (manual) {
            return true
        }
        val releaseId = target.release.id ?: return true
        val storedReleaseId = preferences.getString(KEY_RELEASE_ID, null)
        val storedBuild = preferences.getLong(KEY_TARGET_BUILD, UNSET_BUILD)
        val snoozedUntil = preferences.getLong(KEY_UNTIL, UNSET_UNTIL)
        val now = nowEpochMs()
        val matchesTarget = storedReleaseId == releaseId &&
            storedBuild == target.release.build
        if (!matchesTarget) {
            clear()
            return true
        }
        // A snooze reaching further ahead than the maximum is treated as invalid.
        val snoozeIsValid = snoozedUntil > now &&
            snoozedUntil - now <= MAX_VALID_SNOOZE_MS
        if (snoozeIsValid) {
            return false
        }
        // Reached once the snooze has expired, so the record is dropped.
        clear()
        return true
    }

    /**
     * apply writes asynchronously, unlike the commit used in snooze.
     */
    fun clear() {
        preferences.edit()
            .remove(KEY_RELEASE_ID)
            .remove(KEY_TARGET_BUILD)
            .remove(KEY_UNTIL)
            .apply()
    }

    companion object {
        private const val KEY_RELEASE_ID = "app_update_optional_snooze_release_id"
        private const val KEY_TARGET_BUILD = "app_update_optional_snooze_target_build"
        private const val KEY_UNTIL = "app_update_optional_snooze_until"
        private const val UNSET_BUILD = 0L
        private const val UNSET_UNTIL = 0L
        /**
         * Seven days in milliseconds, longer than the one-day snooze that snooze() writes.
         */
        private const val MAX_VALID_SNOOZE_MS = 7L * 24 * 60 * 60 * 1000
        const val SNOOZE_DURATION_MS = 24L * 60 * 60 * 1000
    }
}
