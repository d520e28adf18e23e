/*
 * Builds an upload descriptor from a server JSON reply: the top-level object gives the request,
 * asset, status and content type, and its nested upload object gives the HTTP method, target URL
 * and headers to send.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class HelpReplyAssetUpload(
    val requestId: String,
    val assetId: String,
    val status: String,
    val contentType: String,
    val method: String,
    val uploadUrl: String,
    val requiredHeaders: Map<String, String>,
) {
    companion object {
        fun fromJson(raw: String): HelpReplyAssetUpload {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            // Without an upload object the reply is rejected as ApiError.BadResponse before any
            // other field is read.
            val upload = root.obj("upload") ?: throw ApiError.BadResponse
            // Optional top-level fields fall back to empty strings, and header entries with JSON
            // null values are skipped.
            return HelpReplyAssetUpload(
                method = upload.requiredString("method"),
                uploadUrl = upload.requiredString("url"),
                requiredHeaders = upload.obj("requiredHeaders")
                    ?.mapNotNull { (key, value) ->
                        value.jsonPrimitive.contentOrNull?.let { key to it }
                    }
                    ?.toMap()
                    .orEmpty(),
                requestId = root.string("requestId").orEmpty(),
                assetId = root.requiredString("assetId"),
                status = root.string("status").orEmpty(),
                contentType = root.string("contentType").orEmpty(),
            )
        }
    }
}
