/*
 * Maps each event platform to its serialized string. fromWireValue reverses this mapping and
 * throws IllegalArgumentException for unknown strings.
 */
package ai.prileno.keyboard.core

enum class ProductAnalyticsPlatform(
    val wireValue: String,
) {
    Ios("ios"),
    Android("android"),
    ;

    companion object {
        fun fromWireValue(value: String): ProductAnalyticsPlatform =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown product analytics platform: $value")
    }
}
