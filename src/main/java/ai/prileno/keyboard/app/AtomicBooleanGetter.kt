/*
 * Exposes an AtomicBoolean as a () -> Boolean that reads its current value on each call.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicBooleanGetter(
    private val flag: AtomicBoolean,
) : () -> Boolean {
    override fun invoke(): Boolean =
        flag.get()
}
