package ai.prileno.keyboard.rime

/**
 * Pure T9 九键侧条 content. No Android dependency.
 *
 * Builds the candidate rail from the head segment (the first one not yet converted):
 * its digit code is looked up in the prefix table, each prefix-length group is ordered
 * by the ranked readings and then alphabetically, and groups are emitted longest
 * prefix first. The spelled reading of the head is marked as selected.
 */
internal object T9RailContent {
    fun itemsFor(
        preedit: PinyinPreedit,
        table: T9PrefixTable,
        rankedReadings: List<String> = emptyList(),
    ): List<RailItem> {
        val head = preedit.segments.firstOrNull { it !is PinyinPreeditSegment.Converted }
        val headCode = when (head) {
            is PinyinPreeditSegment.Spelled -> head.code
            is PinyinPreeditSegment.Raw -> head.code
            else -> return emptyList()
        }
        if (headCode.isEmpty()) return emptyList()
        val selected = (head as? PinyinPreeditSegment.Spelled)?.pinyin

        // Readings keyed by prefix length; each group is ordered by the ranked readings first.
        val grouped = linkedMapOf<Int, MutableList<String>>()
        for (segmentReadings in table.lookupSegment(headCode)) {
            grouped[segmentReadings.prefixLength] = segmentReadings.readings
                .sortedWith(rankThenAlpha(rankedReadings))
                .toMutableList()
        }
        // A spelled reading the table does not offer leads the full-length group.
        if (selected != null && grouped.values.none { selected in it }) {
            grouped.getOrPut(headCode.length) { ArrayList() }.add(0, selected)
        }

        return grouped.entries.sortedByDescending { it.key }.flatMap { (prefixLength, readings) ->
            readings.map { reading -> RailItem(reading, reading == selected, prefixLength) }
        }
    }

    // Position in the ranked list (unranked last), then alphabetical.
    private fun rankThenAlpha(ranked: List<String>): Comparator<String> =
        compareBy({ ranked.indexOf(it).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it })
}
