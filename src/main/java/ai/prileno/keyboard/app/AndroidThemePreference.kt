/*
 * Maps the stored theme choice string to an enum value; null or unrecognised strings fall back to
 * FollowSystem.
 */
package ai.prileno.keyboard.app

enum class AndroidThemePreference(
    val storageValue: String,
) {
    FollowSystem(storageValue = "system"),
    Light(storageValue = "light"),
    Dark(storageValue = "dark");

    companion object {
        fun fromStorageValue(value: String?): AndroidThemePreference =
            entries.firstOrNull { it.storageValue == value } ?: FollowSystem
    }
}
