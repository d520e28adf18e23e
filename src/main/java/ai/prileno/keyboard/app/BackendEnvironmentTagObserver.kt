/*
 * Watches shared preferences and reports the resolved backend environment on start and whenever
 * the backend_environment key changes. stop unregisters the listener.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment

import android.content.SharedPreferences

internal class BackendEnvironmentTagObserver(
    private val preferences: SharedPreferences,
    private val resolveEnvironment: (String?) -> BackendEnvironment,
    private val onEnvironmentChanged: (BackendEnvironment) -> Unit,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    private var isStarted = false

    fun currentEnvironment(): BackendEnvironment = resolveEnvironment(AppPrefs.backendEnvironmentRawOrNull(preferences))

    /**
     * Repeated calls do nothing. The first call pushes the current environment once, so the
     * callback starts with a value.
     */
    fun start() {
        if (isStarted) return
        isStarted = true
        preferences.registerOnSharedPreferenceChangeListener(this)
        onEnvironmentChanged(currentEnvironment())
    }

    fun stop() {
        if (!isStarted) return
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        isStarted = false
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Changes to any other key, including a null key, are ignored.
        if (key == "backend_environment") {
            onEnvironmentChanged(currentEnvironment())
        }
    }
}
