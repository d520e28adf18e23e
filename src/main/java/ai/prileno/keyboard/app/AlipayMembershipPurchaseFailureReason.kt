/*
 * Fixed purchase failure reasons, each paired with the user-facing text shown for it.
 */
package ai.prileno.keyboard.app

enum class AlipayMembershipPurchaseFailureReason(val userText: String) {
    InvalidProduct("该会员方案暂不可购买，请刷新后重试。"),
    BaselineMembership("会员状态暂时无法确认，请稍后重试。"),
    AccountChanged("账号已切换，请重新发起购买。"),
    OrderMismatch("会员价格已更新，请刷新后重试。"),
    PaymentMismatch("支付宝支付金额异常，请刷新后重试。"),
    Other("购买暂时无法完成，请稍后重试。"),
}
