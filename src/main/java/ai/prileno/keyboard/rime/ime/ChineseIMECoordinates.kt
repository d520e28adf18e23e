/*
 * Maps composition text between UTF-16 offsets, Unicode scalar counts and UTF-8 byte offsets.
 * isExactCompositionRange accepts a range only when both of its ends map to a RIME byte offset.
 * unicodeScalarBoundaries lists a boundary at zero and one after each scalar, and returns null on
 * any unpaired surrogate.
 */
package ai.prileno.keyboard.rime.ime

fun isExactCompositionRange(
    text: String,
    range: CompositionUtf16Range,
): Boolean {
    return PreeditOffsetMapper.rimeByteOffset(text, range.start) != null &&
        PreeditOffsetMapper.rimeByteOffset(text, range.endExclusive) != null
}

internal fun unicodeScalarBoundaries(value: String): List<UnicodeScalarBoundary>? {
    val boundaries = ArrayList<UnicodeScalarBoundary>(value.length + 1)
    boundaries += UnicodeScalarBoundary(scalarOffset = 0, utf16Offset = 0, utf8ByteOffset = 0)
    var utf16Offset = 0
    var utf8Offset = 0
    var scalarIndex = 0
    while (utf16Offset < value.length) {
        val high = value[utf16Offset]
        val codePoint = if (high.isHighSurrogate()) {
            val low = value.getOrNull(utf16Offset + 1) ?: return null
            if (!low.isLowSurrogate()) return null
            utf16Offset += 2
            Character.toCodePoint(high, low)
        } else if (high.isLowSurrogate()) {
            return null
        } else {
            utf16Offset += 1
            high.code
        }
        scalarIndex += 1
        // Example: U+4E2D is one UTF-16 unit and 3 UTF-8 bytes, so the boundaries run from (0,0,0)
        // to (1,1,3).
        utf8Offset += codePoint.utf8Width()
        boundaries += UnicodeScalarBoundary(
            scalarOffset = scalarIndex,
            utf16Offset = utf16Offset,
            utf8ByteOffset = utf8Offset,
        )
    }
    return boundaries
}

private fun Int.utf8Width(): Int = when {
    this <= 0x7F -> 1
    this <= 0x7FF -> 2
    this <= 0xFFFF -> 3
    else -> 4
}
