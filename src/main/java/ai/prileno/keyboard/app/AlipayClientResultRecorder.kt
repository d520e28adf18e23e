/*
 * Receives a payment's client result diagnostic with its session and payment id.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AuthSession

internal fun interface AlipayClientResultRecorder {
    fun record(
        session: AuthSession,
        paymentId: String,
        diagnostic: AlipayClientResultDiagnostic,
    )
}
