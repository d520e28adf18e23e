/*
 * Carries the display fields for one membership plan and builds its accessibility text.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipPlanPresentation(
    val planId: String,
    val title: String,
    val amountText: String,
    val originalPriceLabel: String?,
    val ribbon: String?,
    val periodLabel: String,
    val isFeatured: Boolean
) {
    /**
     * A null original price or ribbon is skipped, so only the parts that are present get joined.
     */
    val accessibilityValue: String
        get() = buildList {
            add("价格￥$amountText")
            originalPriceLabel?.let { add("原价$it") }
            ribbon?.let { add(it) }
        }.joinToString("，")
}
