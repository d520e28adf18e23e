/*
 * Settings list entry; the accessibility title defaults to the visible title when omitted.
 */
package ai.prileno.keyboard.app

internal data class KeyboardSettingsItem(
    val id: String,
    val title: String,
    val accessibilityTitle: String = title,
)
