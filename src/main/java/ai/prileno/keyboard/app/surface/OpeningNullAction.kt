/*
 * A shared function object that takes no arguments and always returns null.
 */
package ai.prileno.keyboard.app.surface

internal object OpeningNullAction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
