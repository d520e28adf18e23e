// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask, which is not served here. Billing is
// not rebuilt: every payment answers as cancelled by the user (resultStatus 6001), so no payment
// ever completes and nobody becomes a member through it.
package com.alipay.sdk.app

import android.app.Activity

@Suppress("UNUSED_PARAMETER")
class PayTask(activity: Activity) {
    /** Answers at once, as a payment the user cancelled; the order is never paid. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "")
}
