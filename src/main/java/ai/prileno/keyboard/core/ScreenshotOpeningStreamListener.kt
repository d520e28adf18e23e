/*
 * Receives parsed frames, failures and the close event from a screenshot opening stream.
 */
package ai.prileno.keyboard.core

interface ScreenshotOpeningStreamListener {
    fun onFrame(frame: ScreenshotOpeningFrame)
    fun onFailure(error: Throwable)
    fun onClosed()
}
