/*
 * Defines the two final-content capture modes, each paired with the string used on the wire.
 */
package ai.prileno.keyboard.core

enum class AdoptionCaptureSemantics(
    val wireValue: String,
) {
    FullEditorSnapshot("full_editor_snapshot"),

    SplitSegmentSnapshot("split_segment_snapshot"),
    ;

    companion object {
        /**
         * Matches exactly and is case-sensitive; an unknown string throws instead of falling back
         * to a default.
         */
        fun fromWireValue(value: String): AdoptionCaptureSemantics =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown final-content capture semantics: $value")
    }
}
