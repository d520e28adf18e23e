/*
 * Maps positions between the raw typed input and the displayed preedit, which is measured both in
 * UTF-8 bytes and in UTF-16 units, through a list of exact anchor entries. The constructor checks
 * both strings and every entry once, so lookups can rely on a list that starts at the origin and
 * rises strictly on all three axes. Lookups answer only at anchored offsets and return null
 * elsewhere. The companion builds a one-to-one identity map and a map holding only the two ends.
 */
package ai.prileno.keyboard.rime.ime

class CompositionPositionMap(
    val rawInput: String,
    val displayPreedit: String,
    entries: List<CompositionPositionMapEntry>,
) {
    /**
     * Kept as a copy made by toList, so later changes to the caller's list cannot undo the checks
     * done in init.
     */
    val entries: List<CompositionPositionMapEntry> = entries.toList()

    init {
        // A null result from unicodeScalarBoundaries rejects the string before any entry is
        // checked against it.
        require(unicodeScalarBoundaries(rawInput) != null) {
            "PositionMap rawInput contains invalid UTF-16."
        }
        require(unicodeScalarBoundaries(displayPreedit) != null) {
            "PositionMap displayPreedit contains invalid UTF-16."
        }
        require(entries.isNotEmpty()) { "PositionMap must contain origin." }
        // The first entry must equal the exact origin with all three offsets zero, so even an
        // empty string has one anchor.
        require(
            entries.first() == CompositionPositionMapEntry(
                rawOffset = RawInputOffset(0),
                preeditUtf8ByteOffset = RimePreeditUtf8ByteOffset(0),
                compositionUtf16Offset = CompositionUtf16Offset(0),
            ),
        ) { "PositionMap must begin with one exact origin entry." }
        // Each entry must be exact and name a raw offset that RawInputOffsetMapper accepts for
        // rawInput, and its byte offset must convert through PreeditOffsetMapper to exactly its
        // UTF-16 offset.
        entries.forEachIndexed { index, entry ->
            require(entry.exact) { "PositionMap entries used for mutation must be exact." }
            requireNotNull(RawInputOffsetMapper.utf8ByteOffset(rawInput, entry.rawOffset)) {
                "PositionMap raw offset is outside its bound rawInput: ${entry.rawOffset.value}"
            }
            require(
                PreeditOffsetMapper.compositionOffset(displayPreedit, entry.preeditUtf8ByteOffset) ==
                    entry.compositionUtf16Offset,
            ) { "PositionMap display byte/UTF-16 axes do not name the same scalar boundary." }
            if (index == 0) return@forEachIndexed
            val previous = entries[index - 1]
            // All three axes must rise together, so each offset appears at most once and a lookup
            // on any axis finds one match; for example, after (0, 0, 0) an entry (2, 0, 1) fails
            // on the byte axis.
            require(entry.rawOffset.value > previous.rawOffset.value) {
                "PositionMap raw offsets must be unique and strictly increasing."
            }
            require(entry.preeditUtf8ByteOffset.value > previous.preeditUtf8ByteOffset.value) {
                "PositionMap preedit byte offsets must be unique and strictly increasing."
            }
            require(entry.compositionUtf16Offset.value > previous.compositionUtf16Offset.value) {
                "PositionMap composition offsets must be unique and strictly increasing."
            }
        }
    }

    /**
     * An offset between two anchors gives null rather than a guessed position.
     */
    fun rawOffset(forCompositionOffset: CompositionUtf16Offset): RawInputOffset? =
        entries.firstOrNull { it.compositionUtf16Offset == forCompositionOffset }?.rawOffset

    /**
     * Both ends must be anchored: with entries at composition offsets 0 and 3, the range 0 to 3
     * maps, but 0 to 2 returns null.
     */
    fun rawRange(forCompositionRange: CompositionUtf16Range): RawInputRange? {
        val start = rawOffset(forCompositionRange.start) ?: return null
        val end = rawOffset(forCompositionRange.endExclusive) ?: return null
        return RawInputRange(start, end)
    }

    fun compositionOffset(forRawOffset: RawInputOffset): CompositionUtf16Offset? =
        entries.firstOrNull { it.rawOffset == forRawOffset }?.compositionUtf16Offset

    /**
     * Like rawRange, a null for either end gives null for the whole range.
     */
    fun compositionRange(forRawRange: RawInputRange): CompositionUtf16Range? {
        val start = compositionOffset(forRawRange.start) ?: return null
        val end = compositionOffset(forRawRange.endExclusive) ?: return null
        return CompositionUtf16Range(start, end)
    }

    override fun equals(other: Any?): Boolean =
        other is CompositionPositionMap &&
            rawInput == other.rawInput &&
            displayPreedit == other.displayPreedit &&
            entries == other.entries

    override fun hashCode(): Int =
        (rawInput.hashCode() * 31 + displayPreedit.hashCode()) * 31 + entries.hashCode()

    override fun toString(): String =
        "CompositionPositionMap(rawInput=$rawInput, displayPreedit=$displayPreedit, entries=$entries)"

    companion object {
        val EMPTY: CompositionPositionMap = identity("")

        /**
         * One boundary list feeds both strings, so every scalar boundary of text becomes an
         * anchor, with raw offsets counted in scalars.
         */
        fun identity(text: String): CompositionPositionMap {
            val boundaries = requireNotNull(unicodeScalarBoundaries(text)) {
                "Identity PositionMap text contains invalid UTF-16."
            }
            return CompositionPositionMap(
                rawInput = text,
                displayPreedit = text,
                entries = boundaries.map { boundary ->
                    CompositionPositionMapEntry(
                        rawOffset = RawInputOffset(boundary.scalarOffset),
                        preeditUtf8ByteOffset = RimePreeditUtf8ByteOffset(boundary.utf8ByteOffset),
                        compositionUtf16Offset = CompositionUtf16Offset(boundary.utf16Offset),
                    )
                },
            )
        }

        // Exposes only the origin and the final boundary; no interior boundaries are mapped.
        fun conservativeEndpoints(rawInput: String, displayPreedit: String): CompositionPositionMap {
            val rawBoundaries = requireNotNull(unicodeScalarBoundaries(rawInput)) {
                "Conservative PositionMap rawInput contains invalid UTF-16."
            }
            val displayBoundaries = requireNotNull(unicodeScalarBoundaries(displayPreedit)) {
                "Conservative PositionMap displayPreedit contains invalid UTF-16."
            }
            val origin = CompositionPositionMapEntry(
                rawOffset = RawInputOffset(0),
                preeditUtf8ByteOffset = RimePreeditUtf8ByteOffset(0),
                compositionUtf16Offset = CompositionUtf16Offset(0),
            )
            // Only the last boundary of each string is used, taking the raw end from rawInput and
            // the byte and UTF-16 ends from displayPreedit.
            val rawEnd = rawBoundaries.last()
            val displayEnd = displayBoundaries.last()
            val end = CompositionPositionMapEntry(
                rawOffset = RawInputOffset(rawEnd.scalarOffset),
                preeditUtf8ByteOffset = RimePreeditUtf8ByteOffset(displayEnd.utf8ByteOffset),
                compositionUtf16Offset = CompositionUtf16Offset(displayEnd.utf16Offset),
            )
            // The end entry is added only when all three offsets are positive, because the strict
            // rise checked in init would reject a second entry that repeats a zero; an empty
            // rawInput with a non-empty preedit keeps just the origin.
            val useSeparateEnd = end.rawOffset.value > 0 &&
                end.preeditUtf8ByteOffset.value > 0 &&
                end.compositionUtf16Offset.value > 0
            return CompositionPositionMap(
                rawInput = rawInput,
                displayPreedit = displayPreedit,
                entries = if (useSeparateEnd) listOf(origin, end) else listOf(origin),
            )
        }
    }
}
