/*
 * Private callback that does nothing and returns Unit when invoked.
 */
package ai.prileno.keyboard.app

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
