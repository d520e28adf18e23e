/*
 * Callbacks receiving parsed server frames, a failure, or stream closure.
 */
package ai.prileno.keyboard.core

interface HelpReplyStreamListener {
    fun onFrame(frame: HelpReplyServerFrame)
    fun onFailure(error: Throwable)
    fun onClosed()
}
