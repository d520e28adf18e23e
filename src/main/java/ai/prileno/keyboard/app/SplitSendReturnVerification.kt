/*
 * Checks, after a Return keypress, whether a split-send segment went out. If the readable text
 * before the cursor still ends with the segment, it was not sent. If the text is null or the
 * segment is empty, the result is SentOrUnverifiable.
 */
package ai.prileno.keyboard.app

internal sealed class SplitSendReturnVerification {
    data class NotSent(val rollbackCharacterCount: Int) : SplitSendReturnVerification()
    data object SentOrUnverifiable : SplitSendReturnVerification()

    companion object {
        fun evaluate(
            segment: String,
            readableTextBeforeInputAfterReturn: String?,
        ): SplitSendReturnVerification {
            val text = readableTextBeforeInputAfterReturn ?: return SentOrUnverifiable
            if (segment.isEmpty()) return SentOrUnverifiable
            // For example, segment "hi" with text ending "hi\n" rolls back 3 characters (the
            // segment plus the newline); text ending "hi" rolls back 2.
            if (text.endsWith("$segment\n")) return NotSent(segment.length + 1)
            if (text.endsWith(segment)) return NotSent(segment.length)
            return SentOrUnverifiable
        }
    }
}
