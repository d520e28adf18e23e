/*
 * Holds the three fields of an Alipay payment result and derives success, processing and a user
 * message from the status code.
 */
package ai.prileno.keyboard.app

data class AlipayPaymentResult(
    val resultStatus: String,
    val result: String,
    val memo: String,
) {
    val isSuccessful: Boolean get() = resultStatus == "9000"
    val isProcessing: Boolean get() = resultStatus == "8000"
    /**
     * Statuses not listed show the memo, or a default text if the memo is blank.
     */
    val userMessage: String get() = when (resultStatus) {
        "9000" -> "支付成功，会员状态同步中。"
        "8000" -> "支付处理中，请稍后刷新会员状态。"
        "6001" -> "支付已取消。"
        "6002" -> "网络连接异常，支付结果待确认。"
        else -> memo.ifBlank { "支付未完成。" }
    }

    companion object {
        /**
         * Missing keys become empty strings.
         */
        fun fromMap(values: Map<String, String>): AlipayPaymentResult = AlipayPaymentResult(
            resultStatus = values["resultStatus"].orEmpty(),
            result = values["result"].orEmpty(),
            memo = values["memo"].orEmpty(),
        )
    }
}
