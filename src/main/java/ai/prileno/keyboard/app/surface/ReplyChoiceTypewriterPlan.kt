package ai.prileno.keyboard.app.surface

import android.icu.text.BreakIterator

/** Text and timing for a reply-choice candidate's monotonic left-to-right reveal. */
object ReplyChoiceTypewriterPlan {
    /**
     * The cadence interval is 1000 / 15 ≈ 66.67 ms. Grapheme 2 lands at 67 ms and grapheme 4 at
     * 200 ms, because the integer division rounds up.
     */
    const val CHARACTERS_PER_SECOND = 15L
    const val CANDIDATE_START_STAGGER_MILLIS = 120L

    /**
     * Negative indices clamp to 0. For example, index 3 starts at 3 × 120 = 360 ms.
     */
    fun initialDelayMillis(candidateIndex: Int): Long =
        candidateIndex.coerceAtLeast(0) * CANDIDATE_START_STAGGER_MILLIS

    /**
     * Returns the target offset, measured from the first grapheme, for a visible grapheme
     * position. Grapheme 1 is immediate; grapheme 2 lands one cadence interval later,
     * grapheme 3 two intervals later, and every following grapheme continues the same
     * cadence, rounded up to whole milliseconds.
     */
    fun revealOffsetMillis(characterPosition: Int): Long =
        if (characterPosition <= 1) {
            0L
        } else {
            ((characterPosition - 1L) * 1_000L + CHARACTERS_PER_SECOND - 1L) / CHARACTERS_PER_SECOND
        }

    /** Grapheme-cluster end offsets for exactly the supplied text. */
    fun graphemeEndOffsets(text: String): IntArray {
        // Empty text yields no offsets, so nothing is revealed.
        if (text.isEmpty()) return IntArray(0)
        val iterator = BreakIterator.getCharacterInstance().apply { setText(text) }
        val offsets = ArrayList<Int>()
        // Offset 0 is never recorded, so every entry is the end of a cluster.
        iterator.first()
        while (true) {
            val offset = iterator.next()
            if (offset == BreakIterator.DONE) break
            offsets += offset
        }
        return offsets.toIntArray()
    }

    /** The largest rendered prefix boundary for complete grapheme clusters. */
    fun visibleText(text: String, visibleCharacterCount: Int): String {
        if (visibleCharacterCount <= 0) return ""
        // A count beyond the last cluster falls back to the whole text.
        return text.substring(0, graphemeEndOffsets(text).getOrNull(visibleCharacterCount - 1) ?: text.length)
    }
}
