/*
 * Exception with a fixed message about an unavailable reconciliation marker.
 */
package ai.prileno.keyboard.app

class AlipayPaymentArmingException :
    IllegalStateException("payment reconciliation marker unavailable")
