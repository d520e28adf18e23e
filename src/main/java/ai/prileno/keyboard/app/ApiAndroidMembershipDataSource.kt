/*
 * Adapter that satisfies AndroidMembershipDataSource by passing billing product and credit queries
 * straight to AgentKeyboardApiClient with the caller's session. It adds no caching, threading or
 * error handling.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BillingProductsV2Response
import ai.prileno.keyboard.core.CreditSummary

internal class ApiAndroidMembershipDataSource(
    private val client: AgentKeyboardApiClient,
) : AndroidMembershipDataSource {
    override fun billingProductsV2(session: AuthSession): BillingProductsV2Response =
        client.billingProductsV2(session)

    override fun credits(session: AuthSession): CreditSummary =
        client.credits(session)
}
