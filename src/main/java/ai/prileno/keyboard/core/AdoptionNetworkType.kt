/*
 * Network type values with their wire strings; parsing rejects unmatched input rather than mapping
 * it to Unknown.
 */
package ai.prileno.keyboard.core

enum class AdoptionNetworkType(val wireValue: String) {
    Wifi("wifi"),
    Cellular("cellular"),
    Offline("offline"),
    Unknown("unknown");

    companion object {
        fun fromWireValue(value: String): AdoptionNetworkType =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown Adoption V2 network type: $value")
    }
}
