/*
 * Random jitter in [0, bound); the bound must be positive or nextLong throws.
 */
package ai.prileno.keyboard.app.adoption

import java.util.concurrent.ThreadLocalRandom

internal val RetryDelayJitter: (Long) -> Long = { exclusiveUpperBound ->
    ThreadLocalRandom.current().nextLong(exclusiveUpperBound)
}
