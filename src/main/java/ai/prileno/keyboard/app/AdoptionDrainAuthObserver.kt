/*
 * Calls onAuthChanged whenever the stored auth session scope, the user id, or any key under the
 * adoption remote drain policy prefix changes. start and stop are idempotent, so the listener is
 * registered at most once and unregistered only if it was registered.
 */
package ai.prileno.keyboard.app

import android.content.SharedPreferences

internal class AdoptionDrainAuthObserver(
    private val preferences: SharedPreferences,
    private val onAuthChanged: () -> Unit,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    private var started = false

    fun start() {
        if (started) return
        started = true
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun stop() {
        if (!started) return
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        started = false
    }

    /**
     * On newer Android versions, clearing the preferences delivers a null key, which matches
     * neither branch, so a full clear does not trigger the callback.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when {
            key == "auth_session_scope_id" || key == "user_id" ->
                onAuthChanged()
            key?.startsWith(ADOPTION_REMOTE_DRAIN_POLICY_PREFIX) == true ->
                onAuthChanged()
        }
    }

    private companion object {
        const val ADOPTION_REMOTE_DRAIN_POLICY_PREFIX = "adoption_v2.capture."
    }
}
