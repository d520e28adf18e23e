/*
 * Pays an order string through the Alipay PayTask bound to this activity, then converts the
 * returned map into an AlipayPaymentResult.
 */
package ai.prileno.keyboard.app

import android.app.Activity
import com.alipay.sdk.app.PayTask

class SdkAlipayPaymentRunner(
    private val activity: Activity,
) : AlipayPaymentRunner {
    override fun pay(orderString: String): AlipayPaymentResult =
        AlipayPaymentResult.fromMap(PayTask(activity).payV2(orderString, true))
}
