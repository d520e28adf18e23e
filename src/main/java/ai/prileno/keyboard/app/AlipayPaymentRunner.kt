package ai.prileno.keyboard.app

/**
 * Takes an order string and returns an Alipay payment result.
 */
internal fun interface AlipayPaymentRunner {
    fun pay(orderString: String): AlipayPaymentResult
}
