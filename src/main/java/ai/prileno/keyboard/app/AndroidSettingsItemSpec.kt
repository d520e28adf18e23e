/*
 * Describes one settings row: its identifier, title, icon, action and optional subtitle.
 */
package ai.prileno.keyboard.app

data class AndroidSettingsItemSpec(
    val id: String,
    val title: String,
    val icon: String,
    val action: AndroidSettingsAction,
    val subtitle: String? = null
)
