/*
 * Fetches the billing product list and the credit summary, each for a given auth session.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BillingProductsV2Response
import ai.prileno.keyboard.core.CreditSummary

interface AndroidMembershipDataSource {
    fun billingProductsV2(session: AuthSession): BillingProductsV2Response
    fun credits(session: AuthSession): CreditSummary
}
