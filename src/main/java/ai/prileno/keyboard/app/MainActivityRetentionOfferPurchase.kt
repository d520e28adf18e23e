/*
 * Starts the retention offer's Alipay purchase only for the exact lifetime product. If the product
 * is missing or any check fails, it returns without dismissing the dialog.
 */
package ai.prileno.keyboard.app

import android.app.Dialog

@Suppress("UNUSED_PARAMETER")
internal class MainActivityRetentionOfferPurchase(
    private val exactLifetimeProduct: AndroidMembershipProduct?,
    private val activity: MainActivity,
    private val snapshot: AndroidMembershipSnapshot,
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        val product = exactLifetimeProduct ?: return
        // The product must be purchasable and priced at exactly 12,800 cents CNY (128.00). Real
        // Alipay payment must also be available, and the snapshot must still be current.
        if (!product.isPurchasable ||
            product.amountCents != 12_800L ||
            product.currency != "CNY" ||
            !activity.canStartRealAlipayPayment() ||
            !activity.membershipSnapshotIsCurrent(snapshot)
        ) {
            return
        }
        // The source is captured before the paywall is dismissed, so the purchase carries the
        // source that was active when the offer was accepted.
        val source = activity.activePaywallSource
        activity.dismissRomanticPaywall(dialog)
        activity.startAlipayMembershipPurchase(snapshot, product, source)
    }
}
