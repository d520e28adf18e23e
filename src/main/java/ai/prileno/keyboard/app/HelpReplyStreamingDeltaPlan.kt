/*
 * Result of one streaming chunk: the updated state and the text to insert now.
 */
package ai.prileno.keyboard.app

internal data class HelpReplyStreamingDeltaPlan(
    val state: HelpReplyStreamingInsertionState,
    val textToInsert: String,
)
