package ai.prileno.keyboard.core

/** Request body for creating a billing order. */
data class CreateBillingOrderRequest(
    val skuCode: String,
    val idempotencyKey: String,
) {
    /**
     * Both keys are always written; skuCode is not checked against BillingSkuCodes.
     */
    fun toJsonString(): String = jsonObjectOf(
        "skuCode" to jsonString(skuCode),
        "idempotencyKey" to jsonString(idempotencyKey),
    ).toString()
}
