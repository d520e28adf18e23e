/*
 * Parses a JSON reply about a screenshot asset upload. The reply gives ids and status at the top
 * level, plus an optional nested upload object that supplies the target URL and the headers to
 * send with it.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

data class ScreenshotAssetUpload(
    public val requestId: String,
    public val assetId: String,
    public val status: String,
    public val uploadUrl: String?,
    public val requiredHeaders: Map<String, String>,
) {
    companion object {
        fun fromJson(raw: String): ScreenshotAssetUpload {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // When upload is null, uploadUrl stays null and requiredHeaders is empty. A header
            // sent as an object keeps its JSON text.
            val upload = root.obj("upload")
            return ScreenshotAssetUpload(
                requestId = root.string("requestId") ?: "",
                assetId = root.requiredString("assetId"),
                status = root.string("status") ?: "",
                uploadUrl = upload?.string("url"),
                // Header values are JSON elements; take the unescaped content of primitive literals.
                requiredHeaders = upload?.obj("requiredHeaders")
                    ?.mapValues { (_, value) -> (value as? JsonPrimitive)?.content ?: value.toString() }
                    ?: emptyMap(),
            )
        }
    }
}
