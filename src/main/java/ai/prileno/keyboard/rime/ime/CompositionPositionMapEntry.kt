/*
 * One anchor tying a raw input offset to preedit byte and UTF-16 offsets.
 */
package ai.prileno.keyboard.rime.ime

data class CompositionPositionMapEntry(
    val rawOffset: RawInputOffset,
    val preeditUtf8ByteOffset: RimePreeditUtf8ByteOffset,
    val compositionUtf16Offset: CompositionUtf16Offset,
    val exact: Boolean = true,
)
