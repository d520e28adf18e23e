/*
 * Read scope values, each paired with the exact string it carries on the wire.
 */
package ai.prileno.keyboard.core

enum class AdoptionInputReadScope(val wireValue: String) {
    Full("full"),
    Windowed("windowed"),
    None("none");

    companion object {
        /**
         * Matching is exact, so "Full" or " full" throws IllegalArgumentException instead of
         * falling back to any entry.
         */
        fun fromWireValue(value: String): AdoptionInputReadScope =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown Adoption V2 input scope: $value")
    }
}
