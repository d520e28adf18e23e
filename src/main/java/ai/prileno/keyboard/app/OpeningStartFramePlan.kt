/*
 * Builds a start frame from the given keys and asset ids, while "zh-CN", "natural" and null are
 * fixed in every frame.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ScreenshotOpeningStartFrame

internal object OpeningStartFramePlan {
    fun frame(
        idempotencyKey: String,
        clientSessionId: String,
        assetIds: List<String> = emptyList(),
    ): ScreenshotOpeningStartFrame = ScreenshotOpeningStartFrame(
        idempotencyKey,
        clientSessionId,
        "zh-CN",
        "natural",
        null,
        assetIds,
    )
}
