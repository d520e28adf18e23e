/*
 * Forwards a generation stream's frames and failures to the controller on its main handler, tagged
 * with the request's sequence token, host context, source token, selection revision and adoption
 * request id. The controller uses these tags to drop results of a request that is no longer
 * current.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.FeatureHostContext
import ai.prileno.keyboard.core.ScreenshotOpeningFrame
import ai.prileno.keyboard.core.ScreenshotOpeningStreamListener

internal class OpeningWebSocketListener(
    private val controller: OpeningOverlayController,
    private val requestSequence: AtomicGenerationEpoch.Token,
    private val requestHostContext: FeatureHostContext,
    private val requestSourceToken: String?,
    private val requestSelectionRevision: Int,
    private val adoptionRequestId: String,
) : ScreenshotOpeningStreamListener {
    override fun onFrame(frame: ScreenshotOpeningFrame) {
        // Stream callbacks may arrive off the main thread; each one is posted so the controller's
        // state is only touched on the main handler.
        controller.mainHandler.post {
            controller.handleOpeningFrame(
                requestSequence = requestSequence,
                requestHostContext = requestHostContext,
                requestSourceToken = requestSourceToken,
                requestSelectionRevision = requestSelectionRevision,
                adoptionRequestId = adoptionRequestId,
                frame = frame,
            )
        }
    }

    override fun onFailure(error: Throwable) {
        controller.mainHandler.post {
            controller.handleOpeningFailure(
                requestSequence = requestSequence,
                requestHostContext = requestHostContext,
                requestSourceToken = requestSourceToken,
                requestSelectionRevision = requestSelectionRevision,
                error = error,
            )
        }
    }

    /**
     * A close is handled as a failure; the controller's acceptsOpeningRequest decides whether it
     * still applies, for example whether generation is still marked as running after a Final
     * frame.
     */
    override fun onClosed() {
        controller.mainHandler.post {
            controller.handleOpeningFailure(
                requestSequence = requestSequence,
                requestHostContext = requestHostContext,
                requestSourceToken = requestSourceToken,
                requestSelectionRevision = requestSelectionRevision,
                error = IllegalStateException("结果暂时不可用，请重试"),
            )
        }
    }
}
