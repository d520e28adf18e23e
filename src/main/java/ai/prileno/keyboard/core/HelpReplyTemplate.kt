/*
 * Holds one parsed reply template and checks that its text fields and mode list are filled.
 */
package ai.prileno.keyboard.core

data class HelpReplyTemplate(
    val id: String,
    val displayName: String,
    val emoji: String,
    val supportsMultipleReplies: Boolean,
    val supportedReplyCountModes: List<String>,
) {
    fun isValid(): Boolean {
        // An empty mode list fails, as does any blank mode entry.
        return id.isNotBlank() &&
            displayName.isNotBlank() &&
            emoji.isNotBlank() &&
            supportedReplyCountModes.isNotEmpty() &&
            supportedReplyCountModes.all { it.isNotBlank() }
    }
}
