/*
 * Models the outcome of loading membership products: a ready product list, or one of two failure
 * cases that carry no data.
 */
package ai.prileno.keyboard.app

internal sealed interface AndroidMembershipProductsResult {
    data class Ready(
        val products: List<AndroidMembershipProduct>,
        val hasAnyAutoRenewingSubscription: Boolean
    ) : AndroidMembershipProductsResult

    object MembershipUnavailable : AndroidMembershipProductsResult
    object InvalidCatalog : AndroidMembershipProductsResult
}
