/*
 * Captures the host text before the cursor and later checks that it is unchanged. After the
 * keyboard inserts text itself, it extends the snapshot by that text.
 */
package ai.prileno.keyboard.app

object HelpReplyHostTextFencePlan {
    fun capture(beforeCursor: String?): HelpReplyHostTextFence =
        HelpReplyHostTextFence(beforeCursor = beforeCursor.orEmpty())

    /**
     * A null fence never matches, and null current text is treated as empty.
     */
    fun accepts(fence: HelpReplyHostTextFence?, currentBeforeCursor: String?): Boolean =
        fence?.beforeCursor == currentBeforeCursor.orEmpty()

    fun afterInsertion(
        fence: HelpReplyHostTextFence?,
        insertedText: String,
    ): HelpReplyHostTextFence? = fence?.copy(beforeCursor = fence.beforeCursor + insertedText)
}
