package ai.prileno.keyboard.rime.ime

/** One scalar boundary of a string, measured in scalars, UTF-16 units and UTF-8 bytes. */
internal data class UnicodeScalarBoundary(
    val scalarOffset: Int,
    val utf16Offset: Int,
    val utf8ByteOffset: Int,
)
