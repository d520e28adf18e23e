package ai.prileno.keyboard.rime.ime

/**
 * Zero-based UTF-8 byte offset inside Rime's visible preedit string.
 *
 * Visible preedit is not raw input. Convert to RawInputOffset only through an explicit peer fact,
 * such as the CompositionPositionMap.
 */
@JvmInline
value class RimePreeditUtf8ByteOffset(val value: Int) {
    /**
     * A byte position in the visible preedit. A raw-input offset with the same number need not
     * name the same character.
     */
    init {
        require(value >= 0) { "RimePreeditUtf8ByteOffset must be non-negative." }
    }
}
