/*
 * Holds the validated result of one membership refresh, which can only be built through create.
 * create returns null rather than a partial snapshot when any identifier, revision, timestamp,
 * membership field or catalog plan set fails its check.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BillingProductsV2Response
import ai.prileno.keyboard.core.CreditSummary

internal data class AndroidMembershipSnapshot private constructor(
    val authorityScope: AndroidMembershipAuthorityScope,
    val displaySnapshotID: String,
    val publicationRevision: Long,
    val catalog: BillingProductsV2Response,
    val credits: CreditSummary,
    val products: List<AndroidMembershipProduct>,
    val refreshedAtEpochMillis: Long
) {
    /**
     * False when membership is null, not only when no subscription auto-renews.
     */
    val hasAnyAutoRenewingSubscription: Boolean
        get() = credits.membership?.hasAnyAutoRenewingSubscription == true
    val dailyFreeAllowanceAvailable: Boolean
        get() = credits.dailyFreeAllowance != null

    companion object {
        fun create(
            authorityScope: AndroidMembershipAuthorityScope,
            displaySnapshotID: String,
            publicationRevision: Long,
            catalog: BillingProductsV2Response,
            credits: CreditSummary,
            refreshedAtEpochMillis: Long
        ): AndroidMembershipSnapshot? {
            // Rejects blank account or session IDs, a display ID that is not a canonical UUID, and
            // a revision or timestamp of 0 or below.
            if (
                authorityScope.accountID.isBlank() ||
                authorityScope.authSessionScopeID.isBlank() ||
                !displaySnapshotID.isCanonicalUUID() ||
                publicationRevision <= 0 ||
                refreshedAtEpochMillis <= 0
            ) {
                return null
            }
            val membership = credits.membership ?: return null
            // ifBlank is used only for its lambda: a blank or empty string makes create return
            // null, and the returned value is discarded.
            membership.accessState.ifBlank { return null }
            membership.lifetimeState.ifBlank { return null }
            // A single subscription with a blank field rejects the whole snapshot. An empty
            // subscription list passes.
            membership.subscriptions.forEach { subscription ->
                subscription.productID.ifBlank { return null }
                subscription.billingPeriod.ifBlank { return null }
                subscription.state.ifBlank { return null }
            }
            // Resolution is repeated here, so create enforces the catalog rules even when called
            // without the repository's earlier check.
            val products = AndroidMembershipProducts.resolve(
                response = catalog,
                membership = membership
            ) as? AndroidMembershipProductsResult.Ready
                ?: return null
            // The catalog must resolve to exactly these plans, in this order.
            if (
                products.products.map(AndroidMembershipProduct::planId) !=
                listOf("lifetime", "yearly", "monthly", "weekly")
            ) {
                return null
            }
            // Lists are rebuilt with toList, so later changes to a caller's mutable list do not
            // reach the stored snapshot.
            return AndroidMembershipSnapshot(
                authorityScope = authorityScope.copy(),
                displaySnapshotID = displaySnapshotID,
                publicationRevision = publicationRevision,
                catalog = catalog.copy(products = catalog.products.toList()),
                credits = credits.copy(
                    membership = membership.copy(subscriptions = membership.subscriptions.toList())
                ),
                products = products.products.toList(),
                refreshedAtEpochMillis = refreshedAtEpochMillis
            )
        }
    }
}
