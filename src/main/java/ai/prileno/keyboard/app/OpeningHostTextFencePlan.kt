/*
 * Captures the text before the cursor, later checks that it is unchanged, and advances it after
 * text is inserted.
 */
package ai.prileno.keyboard.app

object OpeningHostTextFencePlan {
    fun capture(beforeCursor: String?): OpeningHostTextFence =
        OpeningHostTextFence(beforeCursor = beforeCursor.orEmpty())

    /**
     * A null fence never matches.
     */
    fun accepts(fence: OpeningHostTextFence?, currentBeforeCursor: String?): Boolean =
        fence?.beforeCursor == currentBeforeCursor.orEmpty()

    fun afterInsertion(fence: OpeningHostTextFence?, insertedText: String): OpeningHostTextFence? =
        fence?.copy(beforeCursor = fence.beforeCursor + insertedText)
}
