/*
 * Contract for a lane that runs engine tasks; tryExecute reports a Boolean outcome, and shutdown
 * stops the lane.
 */
package ai.prileno.keyboard.rime

interface RimeEngineLane {
    fun tryExecute(task: () -> Unit): Boolean

    fun shutdown()
}
