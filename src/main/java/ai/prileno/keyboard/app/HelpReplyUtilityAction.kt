/*
 * Holds an action id together with its fallback label text.
 */
package ai.prileno.keyboard.app

internal data class HelpReplyUtilityAction(
    val id: String,
    val fallbackLabel: String,
)
