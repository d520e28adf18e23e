package ai.prileno.keyboard.app.surface

import java.util.concurrent.atomic.AtomicReference

/**
 * Generation counter backed by an [AtomicReference] over per-[advance] tokens.
 *
 * A caller captures [current] and later checks it with [isCurrent]; [claim] only succeeds
 * when the caller's token is still the current one.
 */
class AtomicGenerationEpoch {
    /**
     * Carries no state; tokens are compared only by identity.
     */
    class Token

    private val current = AtomicReference(Token())

    fun current(): Token = current.get()

    fun isCurrent(token: Token): Boolean = current.get() === token

    fun advance(): Token {
        while (true) {
            val current = current.get()
            val next = Token()
            // Retries until its own swap wins, so every advance() invalidates whichever token was
            // current.
            if (this.current.compareAndSet(current, next)) return next
        }
    }

    /**
     * Among callers holding the same token, at most one succeeds; the rest get null.
     */
    fun claim(expected: Token): Token? {
        val next = Token()
        return if (current.compareAndSet(expected, next)) next else null
    }
}
