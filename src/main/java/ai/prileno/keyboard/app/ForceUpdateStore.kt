/*
 * Keeps a forced-update notice in SharedPreferences and reads it back only while it is recent and
 * still ahead of the running build. Both record overloads build a ForceUpdateSignal and hand it to
 * save, which writes its fields under fixed keys. activeFor reads the same keys back, and clear
 * removes all six of them. activeFor clears the stored notice itself once the notice has aged out
 * or its target build has been reached, so callers need not clear it after an update.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AppUpdateAction
import ai.prileno.keyboard.core.AppUpdateCheckResponse
import android.content.SharedPreferences

/**
 * The injected nowEpochMs both stamps new notices and measures their age in activeFor.
 */
class ForceUpdateStore(
    private val preferences: SharedPreferences,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() }
) {
    // The error's detail is stored as the message as given, with no blank-text fallback.
    fun record(error: ApiError.UpgradeRequired) {
        save(
            ForceUpdateSignal(
                targetReleaseId = error.targetReleaseId,
                targetVersion = error.targetVersion,
                targetBuild = error.targetBuild,
                configRevision = error.configRevision,
                message = error.detail,
                observedAtEpochMs = nowEpochMs()
            )
        )
    }

    fun record(response: AppUpdateCheckResponse) {
        // Any action other than Force, or a Force with no target, returns here and leaves a
        // previously stored notice in place.
        if (response.action != AppUpdateAction.Force) return
        val target = response.target ?: return
        save(
            ForceUpdateSignal(
                targetReleaseId = target.id,
                targetVersion = target.version,
                targetBuild = target.build,
                configRevision = response.configRevision,
                message = response.message?.body?.takeIf { it.isNotBlank() } ?: "请更新到最新版本后继续使用。",
                observedAtEpochMs = nowEpochMs()
            )
        )
    }

    // Returns null when nothing is stored, and clears the stored notice before returning null when
    // it is stale or already satisfied.
    fun activeFor(currentBuild: Long): ForceUpdateSignal? {
        val observedAt = preferences.getLong(KEY_OBSERVED_AT, 0L)
        // getLong defaults to 0 here, so a missing timestamp reads as no notice.
        if (observedAt <= 0L) return null
        val age = nowEpochMs() - observedAt
        // A notice counts as live for the first 300,000 ms only. A negative age, as when the clock
        // moves backwards, also clears it: observed at 1,000,000 and read at 1,300,000 gives an
        // age of 300,000, which is outside the range, so the notice is cleared.
        if (age !in 0 until MAX_FORCE_SIGNAL_AGE_MS) {
            clear()
            return null
        }
        val targetBuild = preferences.optionalPositiveLong(KEY_TARGET_BUILD)
        // With target build 42, a current build of 42 or higher clears the notice. A notice with
        // no stored target build is never cleared by this check.
        if (targetBuild != null && targetBuild <= currentBuild) {
            clear()
            return null
        }
        // The stored observation time is returned as it is, not the current time. A blank or
        // missing message falls back to the same default text that record uses.
        return ForceUpdateSignal(
            targetReleaseId = preferences.getString(KEY_TARGET_RELEASE_ID, null),
            targetVersion = preferences.getString(KEY_TARGET_VERSION, null),
            targetBuild = targetBuild,
            configRevision = preferences.optionalNonNegativeLong(KEY_CONFIG_REVISION),
            message = preferences.getString(KEY_MESSAGE, null)?.takeIf { it.isNotBlank() } ?: "请更新到最新版本后继续使用。",
            observedAtEpochMs = observedAt
        )
    }

    fun clear() {
        preferences.edit()
            .remove(KEY_TARGET_RELEASE_ID)
            .remove(KEY_TARGET_VERSION)
            .remove(KEY_TARGET_BUILD)
            .remove(KEY_CONFIG_REVISION)
            .remove(KEY_MESSAGE)
            .remove(KEY_OBSERVED_AT)
            .apply()
    }

    // apply writes to disk asynchronously, but activeFor sees the new values at once through the
    // same preferences instance.
    private fun save(signal: ForceUpdateSignal) {
        preferences.edit()
            .putOptionalString(KEY_TARGET_RELEASE_ID, signal.targetReleaseId)
            .putOptionalString(KEY_TARGET_VERSION, signal.targetVersion)
            .putOptionalLong(KEY_TARGET_BUILD, signal.targetBuild)
            .putOptionalLong(KEY_CONFIG_REVISION, signal.configRevision)
            .putString(KEY_MESSAGE, signal.message)
            .putLong(KEY_OBSERVED_AT, signal.observedAtEpochMs)
            .apply()
    }

    private companion object {
        const val KEY_TARGET_RELEASE_ID = "app_update_force_release_id"
        const val KEY_TARGET_VERSION = "app_update_force_version"
        const val KEY_TARGET_BUILD = "app_update_force_build"
        const val KEY_CONFIG_REVISION = "app_update_force_revision"
        const val KEY_MESSAGE = "app_update_force_message"
        const val KEY_OBSERVED_AT = "app_update_force_observed_at"
        /**
         * This is five minutes, or 300,000 ms.
         */
        const val MAX_FORCE_SIGNAL_AGE_MS = 5L * 60L * 1000L
    }
}
