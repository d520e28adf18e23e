/*
 * Rewrites an all-digit T9 raw input so that the first prefixLength digits of the unconverted tail
 * become the chosen reading, with any remaining digits kept after the separator; null means no
 * rewrite applies.
 */
package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.T9CompositionCode

object T9RailLockPlan {
    fun writeBackInput(
        rawInput: String?,
        preedit: PinyinPreedit,
        reading: String,
        prefixLength: Int,
        separator: Char = '\'',
    ): String? {
        if (rawInput.isNullOrEmpty() || reading.isEmpty() || prefixLength <= 0) return null
        if (T9CompositionCode.containsLetters(rawInput)) return null
        val consumedDigits = preedit.segments.sumOf { segment ->
            when (segment) {
                is PinyinPreeditSegment.Spelled -> segment.code.length
                is PinyinPreeditSegment.Raw -> segment.code.length
                is PinyinPreeditSegment.Converted -> 0
            }
        }
        // Converted segments count zero, so suffixStart marks where the unconverted digits begin;
        // e.g. raw "94664" with five unconverted digits, prefix 2 and reading "wo" gives "wo'664".
        val suffixStart = rawInput.length - consumedDigits
        if (suffixStart < 0) return null
        val replaceEnd = suffixStart + prefixLength
        if (replaceEnd > rawInput.length) return null
        val suffix = rawInput.substring(replaceEnd)
        val locked = if (suffix.isEmpty()) reading else "$reading$separator$suffix"
        return rawInput.take(suffixStart) + locked
    }
}
