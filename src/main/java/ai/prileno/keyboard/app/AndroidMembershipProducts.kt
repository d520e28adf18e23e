/*
 * Matches a backend billing catalog against fixed membership product contracts and turns it into
 * display-ready products, then into paywall plan options. resolve checks every backend entry
 * against the contracts and rejects the whole catalog on any mismatch. It also uses the user's
 * membership to mark each product as owned, unavailable or available. romanticPlans takes the
 * products that resolve returns and pairs each with a decoration. A promotional price and ribbon
 * appear only when the catalog price equals the promotion amount exactly.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BillingCatalogV2Product
import ai.prileno.keyboard.core.BillingProductsV2Response
import ai.prileno.keyboard.core.CreditMembership

internal object AndroidMembershipProducts {
    /**
     * 12_800 minor units is 128.00 in the catalog currency; the lifetime promotion shows only when
     * the backend price equals this value exactly.
     */
    const val LIFETIME_PROMOTION_AMOUNT_CENTS = 12_800L

    private const val CURRENCY_CNY = "CNY"
    /**
     * Each contract fixes what the backend must return for one product code, and this list's order
     * (lifetime, yearly, monthly, weekly) sets the order of resolve's output.
     */
    private val contracts = listOf(
        ProductContract(
            code = "plus_lifetime",
            planId = "lifetime",
            skuCode = "plus_lifetime_pass",
            billingPeriod = "lifetime",
            allowanceUnits = 10_000,
            allowanceCadence = "monthly",
            allowancePeriodCount = 120,
            mainTitle = "永久会员",
            overlayTitle = "永久 Plus",
            periodLabel = "永久",
            detailText = "一次性购买，永久有效",
        ),
        ProductContract(
            code = "plus_yearly",
            planId = "yearly",
            skuCode = "plus_yearly_pass",
            billingPeriod = "yearly",
            allowanceUnits = 10_000,
            allowanceCadence = "monthly",
            allowancePeriodCount = 12,
            mainTitle = "年卡",
            overlayTitle = "年付 Plus",
            periodLabel = "年",
            detailText = "单次购买，到期不自动续费",
        ),
        ProductContract(
            code = "plus_monthly",
            planId = "monthly",
            skuCode = "plus_monthly_pass",
            billingPeriod = "monthly",
            allowanceUnits = 10_000,
            allowanceCadence = "monthly",
            allowancePeriodCount = 1,
            mainTitle = "月卡",
            overlayTitle = "月付 Plus",
            periodLabel = "月",
            detailText = "单次购买，到期不自动续费",
        ),
        ProductContract(
            code = "plus_weekly",
            planId = "weekly",
            skuCode = "plus_weekly_pass",
            billingPeriod = "weekly",
            allowanceUnits = 2_500,
            allowanceCadence = "oneProviderPeriod",
            allowancePeriodCount = 1,
            mainTitle = "周卡",
            overlayTitle = "周付 Plus",
            periodLabel = "7天",
            detailText = "单次购买，有效 7 天，不自动续费",
        ),
    )
    /**
     * Decoration order (lifetime, weekly, yearly, monthly) sets the order of romanticPlans'
     * output, which differs from the contract order.
     */
    private val romanticDecorations = listOf(
        RomanticDecoration(
            planId = "lifetime",
            title = "永久会员",
            isFeatured = true,
            factualRibbon = "一次买断",
            promotion = RomanticPromotion(
                promotionalAmountCents = LIFETIME_PROMOTION_AMOUNT_CENTS,
                originalPriceLabel = "￥594",
                ribbon = "节省78%",
            ),
        ),
        RomanticDecoration(
            planId = "weekly",
            title = "周会员",
            isFeatured = false,
            factualRibbon = "7天有效",
            promotion = RomanticPromotion(
                promotionalAmountCents = 990,
                originalPriceLabel = "￥38",
                ribbon = "节省74%",
            ),
        ),
        RomanticDecoration(
            planId = "yearly",
            title = "年会员",
            isFeatured = false,
            factualRibbon = "单次购买",
            promotion = RomanticPromotion(
                promotionalAmountCents = 9_800,
                originalPriceLabel = "￥576",
                ribbon = "节省83%",
            ),
        ),
        RomanticDecoration(
            planId = "monthly",
            title = "月会员",
            isFeatured = false,
            factualRibbon = "单次购买",
            promotion = RomanticPromotion(
                promotionalAmountCents = 4_800,
                originalPriceLabel = "￥152",
                ribbon = "节省68%",
            ),
        ),
    )

    /**
     * Returns InvalidCatalog as soon as any check fails, so callers get either all four products
     * or none.
     */
    fun resolve(
        response: BillingProductsV2Response,
        membership: CreditMembership?,
    ): AndroidMembershipProductsResult {
        // Without membership data no availability can be computed, so this result takes precedence
        // over any catalog validation.
        membership ?: return AndroidMembershipProductsResult.MembershipUnavailable
        val knownProductCodes = contracts.mapTo(linkedSetOf()) { it.code }
        val knownSkuCodes = contracts.mapTo(linkedSetOf()) { it.skuCode }
        // A known SKU listed under an unknown product code makes the catalog invalid.
        if (
            response.products.any { product ->
                product.code !in knownProductCodes && (
                    product.skuCode in knownSkuCodes || product.externalProductID in knownSkuCodes
                )
            }
        ) {
            return AndroidMembershipProductsResult.InvalidCatalog
        }

        // map is inline, so each return inside the lambda exits resolve itself. Backend entries
        // with unknown codes and no known SKU are ignored.
        val products = contracts.map { contract ->
            val matches = response.products.filter { it.code == contract.code }
            // A missing code (0 matches) or a duplicated code (2 or more) both reject the catalog.
            if (matches.size != 1) return AndroidMembershipProductsResult.InvalidCatalog
            val backendProduct = matches.single()
            if (!contract.accepts(backendProduct)) return AndroidMembershipProductsResult.InvalidCatalog
            val amount = backendProduct.price.amountMinor
                ?: return AndroidMembershipProductsResult.InvalidCatalog
            val currency = backendProduct.price.currency
                ?: return AndroidMembershipProductsResult.InvalidCatalog
            // An active lifetime membership marks the lifetime product Owned even when the backend
            // says it is not purchasable, because this case is checked first.
            val ownsLifetime = contract.code == "plus_lifetime" && membership.lifetimeState == "active"
            val availability = when {
                ownsLifetime -> AndroidMembershipProductAvailability.Owned
                !backendProduct.purchasable -> AndroidMembershipProductAvailability.Unavailable
                // Lifetime can be bought only when the state is "none" or "revoked"; any other
                // non-active state blocks it even if the catalog marks it purchasable.
                contract.code == "plus_lifetime" && membership.lifetimeState !in setOf("none", "revoked") -> {
                    AndroidMembershipProductAvailability.Unavailable
                }
                else -> AndroidMembershipProductAvailability.Available
            }
            // catalogPurchasable keeps the backend flag separately from availability, since Owned
            // and the lifetime-state rule can override it.
            AndroidMembershipProduct(
                code = contract.code,
                planId = contract.planId,
                skuCode = contract.skuCode,
                amountCents = amount,
                currency = currency,
                catalogPurchasable = backendProduct.purchasable,
                mainTitle = contract.mainTitle,
                overlayTitle = contract.overlayTitle,
                priceLabel = MembershipPaywallCopy.catalogPriceLabel(amount),
                periodLabel = contract.periodLabel,
                detailText = contract.detailText,
                availability = availability,
                isPrimary = contract.code == "plus_lifetime",
            )
        }
        // The auto-renewing flag travels with the products so the caller can act on it alongside
        // them.
        return AndroidMembershipProductsResult.Ready(
            products,
            membership.hasAnyAutoRenewingSubscription,
        )
    }

    /**
     * Returns an empty list instead of a partial one whenever the products do not map one-to-one
     * onto the four decorations.
     */
    fun romanticPlans(products: List<AndroidMembershipProduct>): List<AndroidMembershipPlanOption> {
        // The size check plus the duplicate check below mean that each decoration finds exactly
        // one product. For example, four products with two "weekly" entries fail at the next line.
        if (products.size != romanticDecorations.size) return emptyList()
        if (products.groupingBy { it.planId }.eachCount().any { it.value != 1 }) return emptyList()
        return romanticDecorations.map { decoration ->
            val product = products.singleOrNull { it.planId == decoration.planId } ?: return emptyList()
            // The promotion is kept only on an exact price match. Weekly at 990 gets the
            // original-price label and the promotional ribbon. At 1000 the label is null and the
            // ribbon falls back to factualRibbon.
            val promotion = decoration.promotion?.takeIf {
                product.amountCents == it.promotionalAmountCents
            }
            AndroidMembershipPlanOption(
                presentation = AndroidMembershipPlanPresentation(
                    planId = decoration.planId,
                    title = decoration.title,
                    amountText = product.priceLabel.removePrefix("¥"),
                    originalPriceLabel = promotion?.originalPriceLabel,
                    ribbon = promotion?.ribbon ?: decoration.factualRibbon,
                    periodLabel = product.periodLabel,
                    isFeatured = decoration.isFeatured,
                ),
                purchaseProduct = product,
            )
        }
    }

    /**
     * allowanceUnits, allowanceCadence, allowancePeriodCount and billingPeriod are used only for
     * validation in accepts, never copied into the output.
     */
    private data class ProductContract(
        val code: String,
        val planId: String,
        val skuCode: String,
        val billingPeriod: String,
        val allowanceUnits: Long,
        val allowanceCadence: String,
        val allowancePeriodCount: Int,
        val mainTitle: String,
        val overlayTitle: String,
        val periodLabel: String,
        val detailText: String,
    ) {
        /**
         * Every condition must hold. The amount must be non-null and positive, and the currency
         * must equal CNY. The SKU must appear identically as skuCode and externalProductID.
         * Restorable products are rejected.
         */
        fun accepts(product: BillingCatalogV2Product): Boolean = product.provider == "alipay" &&
            product.channel == "direct" &&
            product.planCode == "plus" &&
            product.productKind == "oneTimePass" &&
            product.billingPeriod == billingPeriod &&
            !product.restorable &&
            product.price.source == "backendCatalog" &&
            product.price.amountMinor?.let { it > 0 } == true &&
            product.price.currency == CURRENCY_CNY &&
            product.skuCode == skuCode &&
            product.externalProductID == skuCode &&
            product.allowance.units == allowanceUnits &&
            product.allowance.cadence == allowanceCadence &&
            product.allowance.periodCount == allowancePeriodCount
    }

    /**
     * factualRibbon is the fallback ribbon shown when the promotion is absent or its price does
     * not match.
     */
    private data class RomanticDecoration(
        val planId: String,
        val title: String,
        val isFeatured: Boolean,
        val factualRibbon: String,
        val promotion: RomanticPromotion?,
    )

    /**
     * promotionalAmountCents is compared against the product's amountCents in the same minor
     * units.
     */
    private data class RomanticPromotion(
        val promotionalAmountCents: Long,
        val originalPriceLabel: String,
        val ribbon: String,
    )
}
