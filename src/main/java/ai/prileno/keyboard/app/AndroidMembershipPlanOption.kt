/*
 * Pairs a plan's display data with its product; purchase is available only when that product
 * exists and is purchasable.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipPlanOption(
    val presentation: AndroidMembershipPlanPresentation,
    val purchaseProduct: AndroidMembershipProduct?,
) {
    val isPurchaseAvailable: Boolean get() = purchaseProduct?.isPurchasable == true
}
