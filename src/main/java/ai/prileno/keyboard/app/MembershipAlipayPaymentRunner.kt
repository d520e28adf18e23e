package ai.prileno.keyboard.app

internal interface MembershipAlipayPaymentRunner {
    /**
     * Lets callers check admission before starting a payment.
     */
    fun beforeArmAdmissionIsCurrent(): Boolean

    fun startPayment(orderString: String): MembershipAlipayPaymentAttempt
}
