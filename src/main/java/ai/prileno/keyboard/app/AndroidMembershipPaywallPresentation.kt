/*
 * Works out what the membership paywall shows from the product list and the current purchase
 * state. It picks one product for the requested plan, then decides the button label, whether
 * payment may start, and whether the lifetime-renewal warning must be acknowledged. resolve reads
 * only its arguments and returns a new snapshot.
 */
package ai.prileno.keyboard.app

internal data class AndroidMembershipPaywallPresentation(
    val selectedProduct: AndroidMembershipProduct?,
    val ctaLabel: String,
    val canPay: Boolean,
    val warningText: String?,
    val requiresLifetimeRenewalAcknowledgement: Boolean,
) {
    companion object {
        private val recognizedPlanIDs = setOf("weekly", "monthly", "yearly", "lifetime")
        const val LIFETIME_RENEWAL_WARNING =
            "购买永久会员不会自动取消已有订阅；原订阅仍会自动续费并继续扣费。"

        fun resolve(
            products: List<AndroidMembershipProduct>,
            requestedPlanId: String?,
            hasAnyAutoRenewingSubscription: Boolean,
            lifetimeRenewalAcknowledged: Boolean,
            paymentInFlight: Boolean,
            canStartRealAlipay: Boolean,
        ): AndroidMembershipPaywallPresentation {
            // If any planId appears more than once, the choice is ambiguous and no product is
            // selected. For example, two "monthly" entries make a request for "yearly" resolve to
            // null too.
            val duplicate = products.groupingBy { it.planId }.eachCount().any { it.value != 1 }
            // A null or unrecognized plan falls back to lifetime, so "daily" becomes "lifetime".
            val selectedPlan = requestedPlanId?.takeIf { it in recognizedPlanIDs } ?: "lifetime"
            val product = if (duplicate) {
                null
            } else {
                products.singleOrNull { it.planId == selectedPlan }
            }
            // Acknowledgement is needed only when buying lifetime would leave an existing
            // subscription still renewing.
            val requiresAcknowledgement = product?.planId == "lifetime" &&
                product != null &&
                product.isPurchasable &&
                hasAnyAutoRenewingSubscription &&
                !lifetimeRenewalAcknowledged
            // Payment stays blocked until the warning is acknowledged, no payment is running, and
            // real Alipay can start.
            val canPay = product?.isPurchasable == true && !requiresAcknowledgement &&
                !paymentInFlight && canStartRealAlipay
            // Branch order matters: an owned lifetime product gets its own label before the
            // generic not-purchasable label. Only lifetime omits the period.
            val cta = when {
                product == null -> "暂不可购买"
                product.availability == AndroidMembershipProductAvailability.Owned &&
                    product.planId == "lifetime" -> "已拥有永久会员"
                !product.isPurchasable -> "暂不可购买"
                !canStartRealAlipay -> "切换到 Prod 后购买"
                product.planId == "lifetime" -> "支付宝支付 ${product.priceLabel}"
                else -> "支付宝支付 ${product.priceLabel} / ${product.periodLabel}"
            }
            val warning = if (requiresAcknowledgement) LIFETIME_RENEWAL_WARNING else null
            return AndroidMembershipPaywallPresentation(
                selectedProduct = product,
                ctaLabel = cta,
                canPay = canPay,
                warningText = warning,
                requiresLifetimeRenewalAcknowledgement = requiresAcknowledgement,
            )
        }
    }
}
