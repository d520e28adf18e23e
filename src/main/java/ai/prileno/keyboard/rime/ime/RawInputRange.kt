package ai.prileno.keyboard.rime.ime

/**
 * Half-open logical range measured in zero-based codepoints of a complete raw-input buffer.
 *
 * [start] is inclusive and [endExclusive] is exclusive. A collapsed range is a raw caret.
 */
data class RawInputRange(
    val start: RawInputOffset,
    val endExclusive: RawInputOffset,
) {
    init {
        // Equal ends are allowed and form a caret; a reversed range throws.
        require(endExclusive.value >= start.value) { "RawInputRange end must not precede start." }
    }

    /**
     * Counts codepoints, not UTF-16 units or bytes: start 2 and end 5 give a length of 3.
     */
    val length: Int
        get() = endExclusive.value - start.value

    val isCollapsed: Boolean
        get() = start == endExclusive

    companion object {
        fun collapsed(at: RawInputOffset): RawInputRange = RawInputRange(at, at)
    }
}
