package ai.prileno.keyboard.rime.ime

/**
 * Zero-based codepoint offset within the full immutable raw input buffer owned by the composition
 * that contains it.
 *
 * The offset is not a Rime PreeditText UTF-8 position.
 */
@JvmInline
value class RawInputOffset(
    val value: Int,
) {
    /**
     * Rejecting negatives here lets every mapper and range rely on offsets starting at zero; a
     * negative value throws IllegalArgumentException.
     */
    init {
        require(value >= 0) { "RawInputOffset must be non-negative: $value" }
    }
}
