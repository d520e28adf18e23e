/*
 * Declares a port that runs RimeEngineCommand values under a RimeEngineClaim, passes each
 * RimeEngineResult to the terminal callback, and returns a Boolean from tryExecute.
 */
package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.rime.RimeEngineClaim
import ai.prileno.keyboard.rime.RimeEngineCommand
import ai.prileno.keyboard.rime.RimeEngineResult

internal interface RimeSessionPort {
    val claim: RimeEngineClaim
    fun tryExecute(
        command: RimeEngineCommand,
        terminal: (RimeEngineResult) -> Unit,
    ): Boolean

    fun retire()
}
