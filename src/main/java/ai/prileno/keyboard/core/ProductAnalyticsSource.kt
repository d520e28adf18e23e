/*
 * The closed set of values allowed in an event's source property, which ProductAnalyticsEventV3
 * checks against these wire values. fromWireValue matches the string exactly and throws
 * IllegalArgumentException for any other string.
 */
package ai.prileno.keyboard.core

enum class ProductAnalyticsSource(
    val wireValue: String,
) {
    Settings("settings"),
    Onboarding("onboarding"),
    KeyboardUpsell("keyboard_upsell"),
    Deeplink("deeplink"),
    Unknown("unknown"),
    Home("home"),
    ;

    companion object {
        fun fromWireValue(value: String): ProductAnalyticsSource =
            entries.firstOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unknown product analytics source: $value")
    }
}
