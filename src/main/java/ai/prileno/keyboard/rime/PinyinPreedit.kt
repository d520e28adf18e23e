/*
 * Splits a composition string into converted text, pinyin-spelled syllables and leftover raw
 * codes, then rebuilds a host-facing string from those segments. The factory pairs codes with the
 * comment's syllables by position, and hostString writes converted text first and joins the rest
 * with apostrophes.
 */
package ai.prileno.keyboard.rime

data class PinyinPreedit(val segments: List<PinyinPreeditSegment>) {
    /**
     * For example, segments Converted("你"), Spelled("hao", "hao") and Raw("m") give "你hao'm".
     * Converted text is always placed first, whatever its position in the list.
     */
    val hostString: String
        get() = segments.filterIsInstance<PinyinPreeditSegment.Converted>().joinToString("") { it.text } +
            segments.mapNotNull { segment ->
                when (segment) {
                    is PinyinPreeditSegment.Converted -> null
                    is PinyinPreeditSegment.Spelled -> segment.pinyin
                    is PinyinPreeditSegment.Raw -> segment.code
                }
            }.joinToString("'")

    companion object {
        private val separators: CharArray = charArrayOf(' ', '\'')

        // Leading non-ASCII text is already converted; the remaining codes are paired with the comment's pinyin
        fun of(preedit: String, comment: String): PinyinPreedit {
            if (preedit.isEmpty()) return PinyinPreedit(segments = emptyList())

            val convertedPrefix = preedit.takeWhile { it.code >= 0x80 }
            val remainder = preedit.substring(convertedPrefix.length)
            val codes = remainder.split(*separators).filter(String::isNotEmpty)
            val pinyins = comment.split(*separators).filter(String::isNotEmpty)
            // For example, codes "ni hao m" with the comment "ni hao" give two Spelled segments
            // and a Raw "m". Comment syllables beyond the number of codes are dropped.
            val spelledCount = minOf(pinyins.size, codes.size)

            return PinyinPreedit(
                buildList {
                    if (convertedPrefix.isNotEmpty()) add(PinyinPreeditSegment.Converted(convertedPrefix))
                    codes.forEachIndexed { index, code ->
                        if (index < spelledCount) add(PinyinPreeditSegment.Spelled(pinyins[index], code))
                        else add(PinyinPreeditSegment.Raw(code))
                    }
                },
            )
        }
    }
}
