/*
 * Turns one raw JSON text frame into a typed ScreenshotOpeningFrame by reading its type field and
 * building the matching case. Started frames read their generation id through requiredString,
 * while the candidate frames read it through string into a nullable field.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

object ScreenshotOpeningFrameParser {
    fun parse(raw: String): ScreenshotOpeningFrame {
        val root = agentJson.parseToJsonElement(raw).jsonObject
        // Both "started" and "ready" become Started; any other unlisted type throws
        // IllegalArgumentException, so callers must expect that exception.
        return when (root.requiredString("type")) {
            "started", "ready" -> ScreenshotOpeningFrame.Started(
                generationId = root.requiredString("generationId"),
                assetId = root.string("assetId"),
            )
            "candidates" -> ScreenshotOpeningFrame.Candidates(
                generationId = root.string("generationId"),
                candidates = root.candidateList("candidates", false),
            )
            "delta" -> ScreenshotOpeningFrame.Delta(
                generationId = root.string("generationId"),
                candidates = root.candidateList("candidates", true),
            )
            "final" -> ScreenshotOpeningFrame.Final(
                generationId = root.string("generationId"),
                candidates = root.candidateList("candidates", false),
            )
            "error" -> ScreenshotOpeningFrame.Error(
                code = root.string("code") ?: "SCREENSHOT_OPENING_FAILED",
                message = root.string("message") ?: "开场白生成失败。",
                retryable = root.bool("retryable") ?: true,
            )
            else -> throw IllegalArgumentException("unknown opening frame type")
        }
    }
}
