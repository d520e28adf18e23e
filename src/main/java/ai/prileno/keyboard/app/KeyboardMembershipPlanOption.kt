/*
 * Describes one selectable plan: its titles and price text, an optional original price and savings
 * ribbon, and its product.
 */
package ai.prileno.keyboard.app

internal data class KeyboardMembershipPlanOption(
    val id: String,
    val title: String,
    val heroTitle: String,
    val displayPrice: String,
    val availabilityLabel: String,
    val originalPriceLabel: String?,
    val savingsRibbon: String?,
    val product: AndroidMembershipProduct,
)
