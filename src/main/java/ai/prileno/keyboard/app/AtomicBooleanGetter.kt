package ai.prileno.keyboard.app

import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicBooleanGetter(
    private val receiver: AtomicBoolean,
) : () -> Boolean {
    /**
     * Reads the live value on each call rather than a captured snapshot.
     */
    override fun invoke(): Boolean =
        receiver.get()
}
