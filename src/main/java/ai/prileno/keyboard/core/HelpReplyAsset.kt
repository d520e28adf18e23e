/*
 * Parses a help-reply asset JSON response into a data record. assetId and status go through
 * requiredString, and every other field falls back to a default.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class HelpReplyAsset(
    val requestId: String,
    val assetId: String,
    val status: String,
    val contentType: String,
    val byteSize: Long,
    val width: Int,
    val height: Int,
    val etag: String?,
    val uploadedAt: String?,
) {
    companion object {
        fun fromJson(raw: String): HelpReplyAsset {
            val obj = agentJson.parseToJsonElement(raw).jsonObject
            return HelpReplyAsset(
                requestId = obj.string("requestId") ?: "",
                assetId = obj.requiredString("assetId"),
                status = obj.requiredString("status"),
                contentType = obj.string("contentType") ?: "",
                byteSize = obj.long("byteSize") ?: 0,
                width = obj.int("width") ?: 0,
                height = obj.int("height") ?: 0,
                etag = obj.string("etag"),
                uploadedAt = obj.string("uploadedAt"),
            )
        }
    }
}
