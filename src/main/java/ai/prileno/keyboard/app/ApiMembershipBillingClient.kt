/*
 * Adapter that implements MembershipBillingClient by forwarding order creation, Alipay app payment
 * creation and credit lookups to AgentKeyboardApiClient unchanged. Session, order id and request
 * objects are passed through as given. Each call runs on the caller's thread, and any exception
 * from the API client reaches the caller.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.CreateAlipayAppPaymentRequest
import ai.prileno.keyboard.core.CreateAlipayAppPaymentResponse
import ai.prileno.keyboard.core.CreateBillingOrderRequest
import ai.prileno.keyboard.core.CreateBillingOrderResponse
import ai.prileno.keyboard.core.CreditSummary

internal class ApiMembershipBillingClient(
    private val apiClient: AgentKeyboardApiClient,
) : MembershipBillingClient {
    override fun createBillingOrder(
        session: AuthSession,
        request: CreateBillingOrderRequest,
    ): CreateBillingOrderResponse = apiClient.createBillingOrder(session, request)

    override fun createAlipayAppPayment(
        session: AuthSession,
        orderId: String,
        request: CreateAlipayAppPaymentRequest,
    ): CreateAlipayAppPaymentResponse = apiClient.createAlipayAppPayment(session, orderId, request)

    override fun credits(session: AuthSession): CreditSummary = apiClient.credits(session)
}
