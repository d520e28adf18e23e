/*
 * Defines the preview and final content phases with their wire strings.
 */
package ai.prileno.keyboard.core

enum class AdoptionContentPhase(
    val wireValue: String,
) {
    Preview("preview"),
    Final("final"),
    ;

    companion object {
        /**
         * Parses only an exact wire string; any other value throws IllegalArgumentException.
         */
        fun fromWireValue(value: String): AdoptionContentPhase =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown Adoption V2 content phase: $value")
    }
}
