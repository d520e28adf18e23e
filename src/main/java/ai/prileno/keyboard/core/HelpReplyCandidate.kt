/*
 * Holds one finished reply candidate: its identifier and full text.
 */
package ai.prileno.keyboard.core

data class HelpReplyCandidate(
    val id: String,
    val content: String,
)
