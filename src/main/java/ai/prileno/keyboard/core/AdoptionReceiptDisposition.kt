/*
 * Receipt dispositions, each mapped to a fixed wire string and parsed back from it.
 */
package ai.prileno.keyboard.core

enum class AdoptionReceiptDisposition(val wireValue: String) {
    Accepted("accepted"),
    Duplicate("duplicate"),
    Conflict("conflict"),
    Rejected("rejected"),
    ;

    companion object {
        fun fromWireValue(value: String): AdoptionReceiptDisposition {
            // Searches entries in order with an exact, case-sensitive match, so "Accepted" or an
            // unknown string throws instead of returning a default.
            return entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown Adoption V2 receipt disposition: $value")
        }
    }
}
