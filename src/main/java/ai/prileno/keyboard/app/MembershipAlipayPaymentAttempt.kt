package ai.prileno.keyboard.app

import java.util.concurrent.atomic.AtomicBoolean

internal class MembershipAlipayPaymentAttempt(
    val result: AlipayPaymentResult,
    private val admissionIsCurrent: () -> Boolean,
    private val finish: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    /**
     * Returns false once the attempt is closed, or if the admission check throws. close() runs
     * finish at most once.
     */
    fun reconciliationAdmissionIsCurrent(): Boolean =
        !closed.get() && runCatching { admissionIsCurrent() }.getOrDefault(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            finish()
        }
    }
}
