/*
 * Holds one finished reply choice as an id paired with its text.
 */
package ai.prileno.keyboard.app

data class HelpReplyChoiceCandidate(
    val id: String,
    val content: String,
)
