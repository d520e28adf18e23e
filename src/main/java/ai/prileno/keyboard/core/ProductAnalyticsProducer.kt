/*
 * Names which part of the product emitted an event, along with its serialized string.
 * fromWireValue reverses this mapping and rejects unknown strings with IllegalArgumentException.
 */
package ai.prileno.keyboard.core

enum class ProductAnalyticsProducer(
    val wireValue: String,
) {
    App("app"),
    KeyboardExtension("keyboard_extension"),
    ;

    companion object {
        fun fromWireValue(value: String): ProductAnalyticsProducer =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown product analytics producer: $value")
    }
}
