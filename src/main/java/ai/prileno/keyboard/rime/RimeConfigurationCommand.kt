/*
 * Bootstrap carries a prepared runtime, distribution version and preferences; PreferencesChanged
 * carries only new preferences.
 */
package ai.prileno.keyboard.rime

sealed interface RimeConfigurationCommand {
    class Bootstrap(
        val preparedRuntime: RimePreparedRuntime,
        val distributionVersion: String,
        val preferences: PinyinInputPreferences,
    ) : RimeConfigurationCommand

    class PreferencesChanged(
        val preferences: PinyinInputPreferences,
    ) : RimeConfigurationCommand
}
