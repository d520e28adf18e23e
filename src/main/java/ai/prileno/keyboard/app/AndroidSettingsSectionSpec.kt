/*
 * Plain data for one settings group: an id, a heading and its ordered rows.
 */
package ai.prileno.keyboard.app

data class AndroidSettingsSectionSpec(
    val id: String,
    val title: String,
    val items: List<AndroidSettingsItemSpec>,
)
