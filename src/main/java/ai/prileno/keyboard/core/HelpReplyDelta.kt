/*
 * Pairs a streamed text fragment with the candidate it belongs to.
 */
package ai.prileno.keyboard.core

data class HelpReplyDelta(
    val candidateId: String,
    val contentDelta: String,
)
