/*
 * Maps each supported analytics event to its snake_case wire string. fromWireValue matches that
 * string exactly and throws on anything else.
 */
package ai.prileno.keyboard.core

enum class ProductAnalyticsEventName(val wireValue: String) {
  PaywallViewed("paywall_viewed"),
  PurchaseStarted("purchase_started");

  companion object {
    fun fromWireValue(value: String): ProductAnalyticsEventName {
      return entries.firstOrNull { it.wireValue == value } ?: throw IllegalArgumentException("unknown product analytics event: $value")
    }
  }
}
