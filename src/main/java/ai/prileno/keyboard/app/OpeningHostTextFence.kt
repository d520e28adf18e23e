/*
 * Snapshot of the host text before the cursor, used as a fence.
 */
package ai.prileno.keyboard.app

data class OpeningHostTextFence(
    val beforeCursor: String,
)
