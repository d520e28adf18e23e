/*
 * Converts a preedit's UTF-8 byte offset to a UTF-16 composition offset, and the reverse, by
 * looking the offset up in one list of Unicode scalar boundaries built from the preedit. Both
 * directions return null when that list cannot be built or when no boundary matches.
 */
package ai.prileno.keyboard.rime.ime

object PreeditOffsetMapper {
    fun compositionOffset(
        preedit: String,
        rimeByteOffset: RimePreeditUtf8ByteOffset,
    ): CompositionUtf16Offset? {
        val boundaries = unicodeScalarBoundaries(preedit)
            ?: return null
        // Only offsets that appear in the boundary list match, and any other byte offset gives
        // null.
        val boundary = boundaries.firstOrNull { it.utf8ByteOffset == rimeByteOffset.value }
        return boundary?.let { CompositionUtf16Offset(it.utf16Offset) }
    }

    fun rimeByteOffset(
        preedit: String,
        compositionOffset: CompositionUtf16Offset,
    ): RimePreeditUtf8ByteOffset? {
        val boundaries = unicodeScalarBoundaries(preedit)
            ?: return null
        // The same exact-match rule applies in the UTF-16 direction.
        val boundary = boundaries.firstOrNull { it.utf16Offset == compositionOffset.value }
        return boundary?.let { RimePreeditUtf8ByteOffset(it.utf8ByteOffset) }
    }
}
