/*
 * Models each kind of frame in a screenshot opening stream as one closed set of cases: a start
 * carrying the generation id, three stages of candidate lists, or an error.
 */
package ai.prileno.keyboard.core

sealed class ScreenshotOpeningFrame {
    data class Started(val generationId: String, val assetId: String?) : ScreenshotOpeningFrame()
    data class Candidates(
        val generationId: String?,
        val candidates: List<ScreenshotOpeningCandidate>,
    ) : ScreenshotOpeningFrame()
    data class Delta(
        val generationId: String?,
        val candidates: List<ScreenshotOpeningCandidate>,
    ) : ScreenshotOpeningFrame()
    data class Final(
        val generationId: String?,
        val candidates: List<ScreenshotOpeningCandidate>,
    ) : ScreenshotOpeningFrame()
    /**
     * Error carries no generation id, only a code, a message and whether a retry is allowed.
     */
    data class Error(
        val code: String,
        val message: String,
        val retryable: Boolean,
    ) : ScreenshotOpeningFrame()
}
