/*
 * Stores one pending update install in SharedPreferences as flat keys and rebuilds it on load.
 * save writes every field in one synchronous commit and throws if the commit fails. load checks
 * each key against fixed rules, and on the first bad value it wipes the whole record and returns
 * null. clear removes every key, so a later load finds nothing pending.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AppUpdateArtifact
import ai.prileno.keyboard.core.AppUpdateInstallTarget
import ai.prileno.keyboard.core.AppUpdateRelease
import android.content.SharedPreferences

internal class PendingAppUpdateInstallStore(
    private val preferences: SharedPreferences,
) {
    fun save(value: PendingAppUpdateInstall) {
        // requireNotNull throws before anything is written if the release id is null; commit
        // blocks and reports success, unlike apply.
        val saved = preferences.edit()
            .putString(KEY_RELEASE_ID, requireNotNull(value.target.release.id))
            .putString(KEY_VERSION, value.target.release.version)
            .putLong(KEY_BUILD, value.target.release.build)
            .putString(KEY_DOWNLOAD_URL, value.target.downloadUrl)
            .putString(KEY_SHA256, value.target.artifact.sha256)
            .putLong(KEY_SIZE, value.target.artifact.sizeBytes)
            .putString(KEY_SIGNER, value.target.artifact.signerSha256)
            .putString(KEY_APK_PATH, value.verifiedApkPath)
            .putLong(KEY_FROM_BUILD, value.fromBuild)
            .putString(KEY_STATE, value.state.wireValue)
            .putString(KEY_SUCCESS_EVENT_ID, value.successEventId)
            .commit()
        // A failed commit throws IllegalStateException with this message instead of passing
        // silently.
        check(saved) { "unable to persist pending APK install" }
    }

    fun load(): PendingAppUpdateInstall? {
        // A missing release id means nothing is pending; a malformed one invalidates the whole record.
        val releaseId = preferences.getString(KEY_RELEASE_ID, null)
            ?.takeIf { it.startsWith("rel_") }
            ?: return if (preferences.contains(KEY_RELEASE_ID)) invalid() else null
        // Each remaining field is checked in turn; for example, a stored build of 0, which is also
        // the default for a missing key, fails takeIf and clears the record.
        val version = preferences.getString(KEY_VERSION, null)?.takeIf(String::isNotBlank) ?: return invalid()
        val build = preferences.getLong(KEY_BUILD, 0L).takeIf { it > 0L } ?: return invalid()
        val downloadUrl = preferences.getString(KEY_DOWNLOAD_URL, null)?.takeIf(String::isNotBlank)
            ?: return invalid()
        // Both digests must be exactly 64 characters long, the length of a hex SHA-256; the
        // characters themselves are not checked.
        val sha256 = preferences.getString(KEY_SHA256, null)?.takeIf { it.length == 64 } ?: return invalid()
        val sizeBytes = preferences.getLong(KEY_SIZE, 0L).takeIf { it > 0L } ?: return invalid()
        val signer = preferences.getString(KEY_SIGNER, null)?.takeIf { it.length == 64 } ?: return invalid()
        val apkPath = preferences.getString(KEY_APK_PATH, null)?.takeIf(String::isNotBlank) ?: return invalid()
        val fromBuild = preferences.getLong(KEY_FROM_BUILD, 0L).takeIf { it > 0L } ?: return invalid()
        // A missing or unknown state string maps to null through fromWireValue and invalidates the
        // record.
        val state = PendingInstallState.fromWireValue(preferences.getString(KEY_STATE, null)) ?: return invalid()
        // The event id length must be from 8 to 128 inclusive, so a 7-character id is rejected.
        val successEventId = preferences.getString(KEY_SUCCESS_EVENT_ID, null)
            ?.takeIf { it.length in 8..128 }
            ?: return invalid()
        return PendingAppUpdateInstall(
            target = AppUpdateInstallTarget(
                release = AppUpdateRelease(releaseId, version, build),
                downloadUrl = downloadUrl,
                artifact = AppUpdateArtifact(sha256, sizeBytes, signer),
            ),
            verifiedApkPath = apkPath,
            fromBuild = fromBuild,
            state = state,
            successEventId = successEventId,
        )
    }

    /**
     * apply writes in the background, unlike the commit that save uses.
     */
    fun clear() {
        preferences.edit()
            .remove(KEY_RELEASE_ID)
            .remove(KEY_VERSION)
            .remove(KEY_BUILD)
            .remove(KEY_DOWNLOAD_URL)
            .remove(KEY_SHA256)
            .remove(KEY_SIZE)
            .remove(KEY_SIGNER)
            .remove(KEY_APK_PATH)
            .remove(KEY_FROM_BUILD)
            .remove(KEY_STATE)
            .remove(KEY_SUCCESS_EVENT_ID)
            .apply()
    }

    /**
     * Clears before returning null, so a corrupt record is dropped once rather than read again on
     * every load.
     */
    private fun invalid(): PendingAppUpdateInstall? {
        clear()
        return null
    }

    private companion object {
        const val KEY_RELEASE_ID = "app_update_pending_release_id"
        const val KEY_VERSION = "app_update_pending_version"
        const val KEY_BUILD = "app_update_pending_build"
        const val KEY_DOWNLOAD_URL = "app_update_pending_url"
        const val KEY_SHA256 = "app_update_pending_sha256"
        const val KEY_SIZE = "app_update_pending_size"
        const val KEY_SIGNER = "app_update_pending_signer"
        const val KEY_APK_PATH = "app_update_pending_apk_path"
        const val KEY_FROM_BUILD = "app_update_pending_from_build"
        const val KEY_STATE = "app_update_pending_state"
        const val KEY_SUCCESS_EVENT_ID = "app_update_pending_success_event_id"
    }
}
