/*
 * Binds a RIME engine to one fixed claim, so every command and the retirement go through that
 * claim, and result callbacks are routed through the supplied main-thread poster.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.rime.RimeEngine
import ai.prileno.keyboard.rime.RimeEngineClaim
import ai.prileno.keyboard.rime.RimeEngineCommand
import ai.prileno.keyboard.rime.RimeEngineResult

internal class ClaimedRimeSessionPort(
    private val engine: RimeEngine,
    override val claim: RimeEngineClaim,
    private val postToMain: (() -> Unit) -> Unit,
) : RimeSessionPort {
    /**
     * The engine's Boolean is returned as is, and the terminal is only invoked from inside the
     * block passed to postToMain.
     */
    override fun tryExecute(command: RimeEngineCommand, terminal: (RimeEngineResult) -> Unit): Boolean =
        engine.tryExecute(claim, command) { result -> postToMain { terminal(result) } }

    override fun retire() {
        engine.retire(claim)
    }
}
