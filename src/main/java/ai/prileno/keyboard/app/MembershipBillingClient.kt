package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.CreateAlipayAppPaymentRequest
import ai.prileno.keyboard.core.CreateAlipayAppPaymentResponse
import ai.prileno.keyboard.core.CreateBillingOrderRequest
import ai.prileno.keyboard.core.CreateBillingOrderResponse
import ai.prileno.keyboard.core.CreditSummary

internal interface MembershipBillingClient {
    fun credits(session: AuthSession): CreditSummary
    fun createBillingOrder(
        session: AuthSession,
        request: CreateBillingOrderRequest,
    ): CreateBillingOrderResponse

    /**
     * The Alipay payment takes an existing order id, so it follows createBillingOrder. Both calls
     * use the session passed in explicitly.
     */
    fun createAlipayAppPayment(
        session: AuthSession,
        orderId: String,
        request: CreateAlipayAppPaymentRequest,
    ): CreateAlipayAppPaymentResponse
}
