/*
 * Normalizes text and measures how much of a source text survives in a final text, counted in
 * user-perceived characters. Both inputs go through normalize before comparison. Splitting into
 * graphemes tries the ICU break iterator first, then the regex \X matcher, then single code
 * points. retainedRatioPermille returns 1000 for equal text or a source found unchanged as a
 * contiguous run. Otherwise it returns the longest-common-subsequence length per thousand source
 * graphemes. It returns null when the comparison table would be too large.
 */
package ai.prileno.keyboard.core

import android.icu.text.BreakIterator
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

object AdoptionV2TextNormalization {
    const val VERSION = 1
    const val EDITED_RETAINED_MINIMUM_PERMILLE = 500
    const val MAX_LCS_CELLS = 1_000_000L

    /**
     * "\r\n" is replaced before lone '\r', so a Windows line break becomes one '\n' rather than
     * two.
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFC)
            .replace("\r\n", "\n")
            .replace('\r', '\n')

    fun graphemes(value: String): List<String> {
        val normalized = normalize(value)
        if (normalized.isEmpty()) {
            return emptyList()
        }
        // ICU break iterator first, then the regex grapheme matcher, then plain code points.
        return androidGraphemes(normalized)
            ?: runCatching {
                val matcher = Pattern.compile("\\X").matcher(normalized)
                buildList {
                    while (matcher.find()) add(matcher.group())
                }
            }.getOrNull()
            ?: normalized.codePoints().toArray().map { String(Character.toChars(it)) }
    }

    fun graphemeCount(value: String): Int = graphemes(value).size

    /**
     * Example: source "abcd" and final "abxd" share a subsequence of length 3, giving 3 * 1000 / 4
     * = 750. A source "ab" inside final "xaby" returns 1000 through the contiguous check.
     */
    fun retainedRatioPermille(source: String, `final`: String): Int? {
        val sourceText = normalize(source)
        val finalNormalized = normalize(`final`)
        if (sourceText == finalNormalized) {
            return 1000
        }
        // An empty source that differs from the final text counts as nothing retained.
        if (sourceText.isEmpty()) {
            return 0
        }

        val originalGraphemes = graphemes(sourceText)
        val finalGraphemes = graphemes(finalNormalized)
        if (containsContiguousSequence(finalGraphemes, originalGraphemes)) {
            return 1000
        }

        // Multiplying as Long avoids Int overflow; for example, 1001 source by 1000 final
        // graphemes exceeds the cap and yields null.
        val cells = originalGraphemes.size.toLong() * finalGraphemes.size
        if (cells > MAX_LCS_CELLS) {
            return null
        }

        // Longest common subsequence length, computed one row at a time.
        val previous = IntArray(finalGraphemes.size + 1)
        // After each source grapheme, previous[j] holds the LCS length of the source prefix seen
        // so far and the first j final graphemes.
        originalGraphemes.forEach { sourceGrapheme ->
            val next = IntArray(previous.size)
            finalGraphemes.forEachIndexed { finalIndex, finalGrapheme ->
                next[finalIndex + 1] = if (sourceGrapheme == finalGraphemes[finalIndex]) {
                    previous[finalIndex] + 1
                } else {
                    maxOf(next[finalIndex], previous[finalIndex + 1])
                }
            }
            for (index in previous.indices) {
                previous[index] = next[index]
            }
        }
        // The LCS length never exceeds the source grapheme count, so the ratio stays within
        // 0..1000 before coercion.
        return ((previous.last() * 1000L) / originalGraphemes.size).toInt().coerceIn(0, 1000)
    }

    // Knuth-Morris-Pratt search for needle as a contiguous run inside haystack.
    private fun containsContiguousSequence(
        haystack: List<String>,
        needle: List<String>,
    ): Boolean {
        if (needle.isEmpty()) {
            return true
        }
        if (needle.size > haystack.size) {
            return false
        }
        // fallback[i] is the length of the longest proper prefix of needle that also ends at index
        // i; for a, b, a it is 0, 0, 1.
        val fallback = IntArray(needle.size)
        for (index in 1 until needle.size) {
            var prefix = fallback[index - 1]
            while (prefix > 0 && needle[index] != needle[prefix]) {
                prefix = fallback[prefix - 1]
            }
            if (needle[index] == needle[prefix]) {
                prefix += 1
            }
            fallback[index] = prefix
        }
        var matched = 0
        haystack.forEach { grapheme ->
            while (matched > 0 && grapheme != needle[matched]) {
                matched = fallback[matched - 1]
            }
            if (grapheme == needle[matched]) {
                matched += 1
            }
            if (matched == needle.size) {
                return true
            }
        }
        return false
    }

    private fun androidGraphemes(normalized: String): List<String>? =
        runCatching {
            val breaker = BreakIterator.getCharacterInstance(Locale.ROOT)
            breaker.setText(normalized)
            // Each grapheme is the substring between two consecutive boundaries reported by the
            // iterator.
            buildList {
                var start = breaker.first()
                var end = breaker.next()
                while (end != BreakIterator.DONE) {
                    add(normalized.substring(start, end))
                    start = end
                    end = breaker.next()
                }
            }
        }.getOrNull()
}
