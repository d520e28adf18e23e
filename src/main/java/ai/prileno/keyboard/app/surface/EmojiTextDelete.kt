/*
 * Finds how many UTF-16 chars the last grapheme cluster before the cursor spans, returning 0 for
 * null or empty text.
 */
package ai.prileno.keyboard.app.surface

import android.icu.text.BreakIterator

/** Length of the last user-perceived character (grapheme cluster) before the cursor. */
object EmojiTextDelete {
    const val LOOKBEHIND_CHARS = 64

    fun trailingClusterLength(textBeforeCursor: CharSequence?): Int {
        if (textBeforeCursor.isNullOrEmpty()) return 0
        val text = textBeforeCursor.toString()
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        val end = iterator.last()
        // For "a👍" (length 3), end is 3 and start is 1, giving 2. DONE means there is no earlier
        // boundary, so the whole text is returned.
        val start = iterator.previous()
        return if (start == BreakIterator.DONE) end else end - start
    }
}
