package ai.prileno.keyboard.rime.ime

/** Offset inside the current host text, expressed in UTF-16 code units. */
@JvmInline
value class HostUtf16Offset(val value: Int) {
    init {
        // Zero marks the text start; no upper bound against text length is checked.
        require(value >= 0) { "HostUtf16Offset must be non-negative." }
    }
}
