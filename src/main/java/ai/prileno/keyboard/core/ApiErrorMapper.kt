/*
 * Turns a failed HTTP status and body into an ApiError by reading the body's error object and
 * choosing a case from the status and code.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object ApiErrorMapper {
    fun fromHttp(statusCode: Int, body: String): ApiError {
        // A parse failure, a non-object body or a missing error field gives an empty object, so
        // the lookups below find nothing.
        val event = runCatching {
            agentJson.parseToJsonElement(body).jsonObject.obj("error") ?: JsonObject(emptyMap())
        }.getOrDefault(JsonObject(emptyMap()))
        // Example: status 502 with no message gives 请求失败（HTTP 502）。
        val detail = event.string("message") ?: "请求失败（HTTP $statusCode）。"
        return when {
            // Any 401 is AuthenticationRequired, whatever the body's code.
            statusCode == 401 ->
                ApiError.AuthenticationRequired(statusCode, detail)
            // A 426 without code UPGRADE_REQUIRED falls through to Server. Target strings are
            // trimmed and kept only if non-empty; targetBuild must be positive and configRevision
            // zero or more, or they become null.
            statusCode == 426 && event.string("code") == "UPGRADE_REQUIRED" ->
                ApiError.UpgradeRequired(
                    statusCode = statusCode,
                    detail = detail,
                    targetReleaseId = event.string("targetReleaseId")?.trim().orEmpty().takeIf { it.isNotEmpty() },
                    targetVersion = event.string("targetVersion")?.trim().orEmpty().takeIf { it.isNotEmpty() },
                    targetBuild = event.long("targetBuild")?.takeIf { it > 0 },
                    configRevision = event.long("configRevision")?.takeIf { it >= 0 },
                )
            else ->
                ApiError.Server(statusCode, event.string("code"), detail, event.bool("retryable"))
        }
    }
}
