/*
 * Half-open range of host-text UTF-16 offsets; construction throws when the end comes before the
 * start.
 */
package ai.prileno.keyboard.rime.ime

/** Range inside the current host text, expressed in UTF-16 code units. */
data class HostUtf16Range(
    val start: HostUtf16Offset,
    val endExclusive: HostUtf16Offset,
) {
    init {
        require(endExclusive.value >= start.value) {
            "HostUtf16Range end must not precede start."
        }
    }

    /**
     * Counts code units, e.g. start 2 and end 5 give 3.
     */
    val length: Int
        get() = endExclusive.value - start.value

    /**
     * True when start equals end, e.g. 5 to 5, with length 0.
     */
    val isCollapsed: Boolean
        get() = start == endExclusive

    companion object {
        fun collapsed(at: HostUtf16Offset): HostUtf16Range = HostUtf16Range(start = at, endExclusive = at)
    }
}
