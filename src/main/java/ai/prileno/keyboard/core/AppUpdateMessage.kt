/*
 * Holds an optional title and body for an update message.
 */
package ai.prileno.keyboard.core

data class AppUpdateMessage(
    val title: String?,
    val body: String?,
)
