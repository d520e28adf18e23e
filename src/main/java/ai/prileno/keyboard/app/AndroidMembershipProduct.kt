/*
 * Describes one catalog membership product and derives its purchase label, whether it can be
 * bought now, and a status label for states other than Available.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipProduct(
    val code: String,
    val planId: String,
    val skuCode: String,
    val amountCents: Long,
    val currency: String,
    val catalogPurchasable: Boolean,
    val mainTitle: String,
    val overlayTitle: String,
    val priceLabel: String,
    val periodLabel: String,
    val detailText: String,
    val availability: AndroidMembershipProductAvailability,
    val isPrimary: Boolean
) {
    val purchaseLabel: String
        get() = "$mainTitle $priceLabel"

    /**
     * The catalog flag and the Available state must both hold, so an Owned or Unavailable product
     * is never purchasable.
     */
    val isPurchasable: Boolean
        get() = catalogPurchasable && availability == AndroidMembershipProductAvailability.Available

    /**
     * Null for Available, so only blocked states get a label.
     */
    val availabilityLabel: String?
        get() = when (availability) {
            AndroidMembershipProductAvailability.Available -> null
            AndroidMembershipProductAvailability.Unavailable -> "暂不可购买"
            AndroidMembershipProductAvailability.Owned -> "已拥有"
        }
}
