/*
 * Maps positions in one raw input string between codepoint, UTF-8 byte and UTF-16 indexes. Each
 * method scans the boundary list from unicodeScalarBoundaries and takes the first entry whose
 * matching coordinate equals the query. Each call rebuilds that list, and a null list or an
 * unmatched position yields null.
 */
package ai.prileno.keyboard.rime.ime

/**
 * Converts between complete-raw scalar offsets, UTF-8 token offsets, and UTF-16 host offsets.
 *
 * Returns `null` when a conversion does not land exactly on a scalar boundary.
 */
object RawInputOffsetMapper {
    fun utf8ByteOffset(rawInput: String, rawOffset: RawInputOffset): RimeRawUtf8ByteOffset? =
        unicodeScalarBoundaries(rawInput)
            ?.firstOrNull { it.scalarOffset == rawOffset.value }
            ?.let { RimeRawUtf8ByteOffset(it.utf8ByteOffset) }

    fun rawOffset(rawInput: String, utf8ByteOffset: RimeRawUtf8ByteOffset): RawInputOffset? =
        unicodeScalarBoundaries(rawInput)
            ?.firstOrNull { it.utf8ByteOffset == utf8ByteOffset.value }
            ?.let { RawInputOffset(it.scalarOffset) }

    fun utf16Index(rawInput: String, rawOffset: RawInputOffset): Int? = unicodeScalarBoundaries(rawInput)
        ?.firstOrNull { it.scalarOffset == rawOffset.value }
        ?.utf16Offset

    /**
     * A UTF-16 index that falls inside a surrogate pair matches no scalar boundary, so it gives
     * null.
     */
    fun rawOffsetAtUtf16Index(rawInput: String, utf16Index: Int): RawInputOffset? =
        unicodeScalarBoundaries(rawInput)
            ?.firstOrNull { it.utf16Offset == utf16Index }
            ?.let { RawInputOffset(it.scalarOffset) }

    /**
     * The count is the scalar offset of the last boundary, so a null or empty boundary list gives
     * null.
     */
    fun scalarCount(rawInput: String): Int? = unicodeScalarBoundaries(rawInput)
        ?.lastOrNull()
        ?.scalarOffset

    /**
     * Both ends must map to a UTF-16 index. RawInputRange already guarantees that the end does not
     * precede the start.
     */
    fun isExactRange(rawInput: String, range: RawInputRange): Boolean =
        utf16Index(rawInput, range.start) != null && utf16Index(rawInput, range.endExclusive) != null
}
