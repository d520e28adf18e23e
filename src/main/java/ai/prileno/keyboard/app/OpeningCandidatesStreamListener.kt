/*
 * Collects opening-line candidates from a streamed screenshot reply into shared references and
 * counts down a latch when the stream ends, so a waiting thread can read the result. Candidates
 * and Final frames replace the stored list only when it is non-empty; Final also closes the socket
 * with code 1000, while Error frames and transport failures record the cause before counting down.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ScreenshotOpeningCandidate
import ai.prileno.keyboard.core.ScreenshotOpeningFrame
import ai.prileno.keyboard.core.ScreenshotOpeningStreamListener

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

import okhttp3.WebSocket

class OpeningCandidatesStreamListener(private val candidates: Ref.ObjectRef<List<ScreenshotOpeningCandidate>>, private val latch: CountDownLatch, private val socket: Ref.ObjectRef<WebSocket?>, private val failure: Ref.ObjectRef<Throwable?>) : ScreenshotOpeningStreamListener {
    override fun onFrame(frame: ScreenshotOpeningFrame) {
        when (frame) {
            is ScreenshotOpeningFrame.Delta -> Unit
            is ScreenshotOpeningFrame.Candidates -> {
                // An empty batch keeps the earlier list, so a later empty frame cannot wipe out
                // earlier candidates.
                if (frame.candidates.isNotEmpty()) {
                    candidates.element = frame.candidates
                }
            }
            is ScreenshotOpeningFrame.Final -> {
                if (frame.candidates.isNotEmpty()) {
                    candidates.element = frame.candidates
                }
                latch.countDown()
                socket.element?.close(1_000, "done")
            }
            is ScreenshotOpeningFrame.Error -> {
                failure.element = IllegalStateException(frame.message)
                latch.countDown()
            }
            is ScreenshotOpeningFrame.Started -> Unit
        }
    }

    override fun onFailure(error: Throwable) {
        failure.element = error
        latch.countDown()
    }

    override fun onClosed() {
        // A close that left neither candidates nor a failure still counts down, so the waiter is
        // not left hanging for a frame that will not come.
        if (candidates.element.isEmpty() && failure.element == null) latch.countDown()
    }
}
