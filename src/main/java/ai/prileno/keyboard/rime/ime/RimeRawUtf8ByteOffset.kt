package ai.prileno.keyboard.rime.ime

/**
 * Non-negative UTF-8 byte offset inside Rime's complete immutable raw-input buffer.
 *
 * Do not substitute UTF-8 bytes for the raw-input scalar offsets measured by [RawInputRange];
 * convert through [RawInputOffsetMapper], which only accepts exact scalar boundaries.
 */
@JvmInline
value class RimeRawUtf8ByteOffset(val value: Int) {
    /**
     * Negative byte offsets throw. Wrapping the int keeps it from being passed where a scalar or
     * preedit offset is expected.
     */
    init {
        require(value >= 0) { "RimeRawUtf8ByteOffset must be non-negative." }
    }
}
