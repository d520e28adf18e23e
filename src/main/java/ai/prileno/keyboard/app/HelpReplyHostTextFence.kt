/*
 * Snapshot of the host text before the cursor, used for later comparison.
 */
package ai.prileno.keyboard.app

data class HelpReplyHostTextFence(
    val beforeCursor: String,
)
