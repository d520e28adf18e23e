package ai.prileno.keyboard.core

/** Request body for creating an Alipay App payment. */
data class CreateAlipayAppPaymentRequest(
    val environment: String,
    val idempotencyKey: String,
) {
    /**
     * Both keys are always written; blank values are not rejected here.
     */
    fun toJsonString(): String = jsonObjectOf(
        "environment" to jsonString(environment),
        "idempotencyKey" to jsonString(idempotencyKey),
    ).toString()
}
