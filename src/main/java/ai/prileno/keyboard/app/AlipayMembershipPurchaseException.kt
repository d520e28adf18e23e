/*
 * Failure carrying a reason whose userText becomes the exception message.
 */
package ai.prileno.keyboard.app

class AlipayMembershipPurchaseException(
    val reason: AlipayMembershipPurchaseFailureReason,
) : IllegalStateException(reason.userText)
