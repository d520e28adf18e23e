/*
 * Picks the backend environment from preferences, or returns null when none may be used. current()
 * holds the shared persistence lock, while currentLocked() expects the caller to hold it. A
 * recorded environment failure gives null, and so does a stored value that is not a string.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment
import android.content.SharedPreferences

object AndroidMembershipEnvironmentResolver {
    fun current(prefs: SharedPreferences): BackendEnvironment? = synchronized(AndroidMembershipPersistence.lock) {
        currentLocked(prefs)
    }

    fun currentLocked(prefs: SharedPreferences): BackendEnvironment? {
        if (AndroidMembershipPersistence.hasFailureLocked(prefs, AndroidMembershipPersistence.FailureDomain.Environment)) {
            return null
        }
        val hasPersistedEnvironment = prefs.contains("backend_environment")
        val persistedValue = try {
            prefs.getString("backend_environment", null)
        } catch (_: ClassCastException) {
            return null
        }
        // When the build locks the environment, only the build default is accepted. A different
        // stored value yields null, not the default.
        if (AppBuildConfig.backendEnvironmentLocked) {
            if (hasPersistedEnvironment && persistedValue != AppBuildConfig.defaultBackendEnvironment.name) {
                return null
            }
            return AppBuildConfig.defaultBackendEnvironment
        }
        if (!hasPersistedEnvironment) {
            return AppBuildConfig.defaultBackendEnvironment
        }
        // Names must match exactly, including case, so an unknown stored name yields null.
        return BackendEnvironment.entries.singleOrNull { it.name == persistedValue }
    }
}
