/*
 * Turns a JSON object reply into a screenshot asset record through the companion fromJson.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class ScreenshotAsset(
    public val requestId: String,
    public val assetId: String,
    public val status: String,
    public val contentType: String,
) {
    companion object {
        fun fromJson(raw: String): ScreenshotAsset {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // Only assetId goes through requiredString, while a null requestId, status or
            // contentType becomes an empty string that looks the same as a blank one that was
            // sent.
            return ScreenshotAsset(
                requestId = root.string("requestId") ?: "",
                assetId = root.requiredString("assetId"),
                status = root.string("status") ?: "",
                contentType = root.string("contentType") ?: "",
            )
        }
    }
}
