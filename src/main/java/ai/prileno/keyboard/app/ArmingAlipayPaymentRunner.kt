/*
 * Wraps an Alipay runner so that each payment first arms a reconciliation marker in the store, all
 * under the shared persistence lock. startPayment checks that no marker is held or expected, arms
 * one, records it as both owned and active, starts it in the gate and rechecks admission. Only
 * then does it call the delegate, outside the lock. The returned attempt lets the caller recheck
 * admission against that same marker and finish it. finishPaymentAttempt clears only the active
 * marker, so the owned one stays set for the life of the instance.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.atomic.AtomicReference

/** Arms a membership payment reconciliation marker before handing the order to the Alipay runner. */
internal class ArmingAlipayPaymentRunner(
    private val delegate: AlipayPaymentRunner,
    private val reconciliationStore: AndroidMembershipPaymentReconciliationStore,
    private val authorityScope: AndroidMembershipAuthorityScope,
    private val currentAuthorityProvider: AndroidMembershipCurrentAuthorityProvider,
) : MembershipAlipayPaymentRunner {
    /**
     * The marker this instance armed. Nothing here clears it, so after one successful arm every
     * later startPayment throws.
     */
    private val ownedMarker = AtomicReference<AndroidMembershipPaymentReconciliationMarker?>(null)
    /**
     * The marker of the payment in flight. It is reset to null at most once per marker, by
     * finishPaymentAttempt.
     */
    private val activePaymentMarker = AtomicReference<AndroidMembershipPaymentReconciliationMarker?>(null)

    /**
     * Admits a new payment only when this instance holds no marker and the store matches the
     * no-marker-before-payment expectation.
     */
    override fun beforeArmAdmissionIsCurrent(): Boolean = synchronized(AndroidMembershipPersistence.lock) {
        ownedMarker.get() == null && activePaymentMarker.get() == null && reconciliationStore.matchesCommerceExpectation(
            authorityScope = authorityScope,
            currentAuthorityProvider = currentAuthorityProvider,
            expectation = AndroidMembershipPaymentReconciliationCommerceExpectation.NoMarkerBeforePayment,
        )
    }

    override fun startPayment(orderString: String): MembershipAlipayPaymentAttempt {
        val marker = synchronized(AndroidMembershipPersistence.lock) {
            // JVM monitors are reentrant, so calling beforeArmAdmissionIsCurrent while already
            // holding the same lock does not block.
            if (ownedMarker.get() != null || !beforeArmAdmissionIsCurrent()) throw AlipayPaymentArmingException()
            val arm = reconciliationStore.arm(authorityScope, currentAuthorityProvider)
            val markerState = when (arm) {
                is AndroidMembershipPaymentReconciliationArm.Armed -> arm.marker
                AndroidMembershipPaymentReconciliationArm.AlreadyPending,
                AndroidMembershipPaymentReconciliationArm.StorageFailed -> throw AlipayPaymentArmingException()
            }
            // Both compare-and-set calls must move from null. If either finds a value already
            // there, arming fails.
            if (!ownedMarker.compareAndSet(null, markerState)) throw AlipayPaymentArmingException()
            if (!activePaymentMarker.compareAndSet(null, markerState)) throw AlipayPaymentArmingException()
            // If the gate refuses or admission no longer holds, the active marker is released
            // before throwing. The owned marker stays set.
            if (!AndroidMembershipPaymentReconciliationGate.tryStartPayment(markerState)) {
                finishPaymentAttempt(markerState)
                throw AlipayPaymentArmingException()
            }
            if (!afterArmAdmissionIsCurrent(markerState)) {
                finishPaymentAttempt(markerState)
                throw AlipayPaymentArmingException()
            }
            markerState
        }
        // The delegate runs without the lock. Any throwable from it releases the active marker and
        // is then rethrown.
        return try {
            MembershipAlipayPaymentAttempt(
                result = delegate.pay(orderString),
                admissionIsCurrent = { afterArmAdmissionIsCurrent(marker) },
                finish = { finishPaymentAttempt(marker) },
            )
        } catch (t: Throwable) {
            finishPaymentAttempt(marker)
            throw t
        }
    }

    private fun finishPaymentAttempt(marker: AndroidMembershipPaymentReconciliationMarker) = synchronized(AndroidMembershipPersistence.lock) {
        // The compare-and-set makes finishing idempotent, so only the first call for this marker
        // notifies the gate.
        if (activePaymentMarker.compareAndSet(marker, null)) {
            AndroidMembershipPaymentReconciliationGate.paymentFinished(marker)
        }
        Unit
    }

    private fun afterArmAdmissionIsCurrent(marker: AndroidMembershipPaymentReconciliationMarker): Boolean =
        synchronized(AndroidMembershipPersistence.lock) {
            // This is true only while both fields hold this marker, the store matches it exactly
            // and the gate reports PaymentInFlight. After finish it is false.
            ownedMarker.get() == marker && activePaymentMarker.get() == marker && reconciliationStore.matchesCommerceExpectation(
                authorityScope = authorityScope,
                currentAuthorityProvider = currentAuthorityProvider,
                expectation = AndroidMembershipPaymentReconciliationCommerceExpectation.ExactOwnedMarker(marker),
            ) && AndroidMembershipPaymentReconciliationGate.state(marker) == AndroidMembershipPaymentReconciliationProcessState.PaymentInFlight
        }
}
