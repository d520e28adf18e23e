/*
 * Half-open span of composition UTF-16 offsets; construction rejects an end before its start, so
 * length is never negative.
 */
package ai.prileno.keyboard.rime.ime

data class CompositionUtf16Range(
    val start: CompositionUtf16Offset,
    val endExclusive: CompositionUtf16Offset,
) {
    val length: Int
        get() = endExclusive.value - start.value

    init {
        require(endExclusive.value >= start.value) {
            "CompositionUtf16Range end must not precede start."
        }
    }

    /**
     * A range from collapsed(at) has length zero.
     */
    val isCollapsed: Boolean
        get() = start == endExclusive

    companion object {
        fun collapsed(at: CompositionUtf16Offset): CompositionUtf16Range =
            CompositionUtf16Range(at, at)
    }
}
