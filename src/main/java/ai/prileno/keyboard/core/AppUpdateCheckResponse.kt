/*
 * Models the server's answer to an app update check: it parses that answer from JSON with
 * validation and writes it back out as JSON. fromJson checks the schema version first and parses
 * the releases. For the Optional and Force actions it then requires a target with an id, a newer
 * build, a download URL and an artifact. installTargetOrNull relies on those checks to bundle the
 * target, URL and artifact, and effectiveCacheTtlSeconds limits reuse time by action. toJsonString
 * writes the fields under the same keys fromJson reads.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

data class AppUpdateCheckResponse(
    val schemaVersion: Int,
    val configRevision: Long,
    val current: AppUpdateRelease,
    val minimum: AppUpdateRelease?,
    val stable: AppUpdateRelease?,
    val target: AppUpdateRelease?,
    val action: AppUpdateAction,
    val decisionReason: String?,
    val downloadUrl: String?,
    val artifact: AppUpdateArtifact?,
    val releaseNotes: String?,
    val message: AppUpdateMessage?,
    val cacheTtlSeconds: Long,
) {
    /**
     * Derived cap on how long this response may be reused, chosen by action; for example a server
     * TTL of 7200 gives 3600 for Optional, 300 for Force and 0 for None.
     */
    val effectiveCacheTtlSeconds: Long
        get() = when (action) {
            // Responses that offer no update are never reused, whatever cacheTtlSeconds says.
            AppUpdateAction.None,
            AppUpdateAction.Unsupported,
            AppUpdateAction.ConfigError -> 0L
            AppUpdateAction.Optional -> cacheTtlSeconds.coerceIn(0L, OPTIONAL_CACHE_TTL_MAX_SECONDS)
            AppUpdateAction.Force -> cacheTtlSeconds.coerceIn(0L, FORCE_CACHE_TTL_MAX_SECONDS)
        }

    /**
     * Returns null unless an update is offered. Instances built by fromJson already passed the
     * same non-null checks, but a directly constructed instance with a missing field throws
     * IllegalArgumentException here.
     */
    fun installTargetOrNull(): AppUpdateInstallTarget? {
        if (action != AppUpdateAction.Optional && action != AppUpdateAction.Force) return null
        val resolvedTarget = requireNotNull(target)
        val resolvedDownloadUrl = requireNotNull(downloadUrl)
        val resolvedArtifact = requireNotNull(artifact)
        return AppUpdateInstallTarget(
            release = resolvedTarget,
            downloadUrl = resolvedDownloadUrl,
            artifact = resolvedArtifact,
        )
    }

    /**
     * Writes the raw cacheTtlSeconds, not the capped effective value. The key spelling
     * "cacheTTLSeconds" must stay in step with fromJson.
     */
    fun toJsonString(): String {
        return jsonObjectOf(
            "schemaVersion" to JsonPrimitive(schemaVersion),
            "configRevision" to JsonPrimitive(configRevision),
            "current" to current.toJsonObject(),
            "minimum" to minimum?.toJsonObject(),
            "stable" to stable?.toJsonObject(),
            "target" to target?.toJsonObject(),
            "action" to jsonString(action.wireValue),
            "decisionReason" to jsonString(decisionReason),
            "downloadUrl" to jsonString(downloadUrl),
            "artifact" to artifact?.toJsonObject(),
            "releaseNotes" to jsonString(releaseNotes),
            "message" to message?.let {
                jsonObjectOf(
                    "title" to jsonString(it.title),
                    "body" to jsonString(it.body),
                )
            },
            "cacheTTLSeconds" to JsonPrimitive(cacheTtlSeconds),
        ).toString()
    }

    companion object {
        const val SCHEMA_VERSION = 1
        const val OPTIONAL_CACHE_TTL_MAX_SECONDS = 3_600L
        const val FORCE_CACHE_TTL_MAX_SECONDS = 300L

        /**
         * Any failed check throws IllegalArgumentException. The schema version is checked before
         * any other field is read, so a response from another schema fails on that alone.
         */
        fun fromJson(raw: String): AppUpdateCheckResponse {
            val json = agentJson.parseToJsonElement(raw).jsonObject
            val schemaVersion = json.requiredInt("schemaVersion")
            require(schemaVersion == SCHEMA_VERSION) {
                "unsupported app update schemaVersion: $schemaVersion"
            }
            val current = json.requiredObject("current").toRelease(requireId = false)
            val action = AppUpdateAction.fromWireValue(json.requiredString("action"))
            // Only target is parsed with requireId = true. The current, minimum and stable
            // releases accept a missing id.
            val target = json.obj("target")?.toRelease(requireId = true)
            // Trimming and then mapping empty to null means a whitespace-only URL is stored as
            // null and is rejected below for update actions.
            val downloadUrl = json.string("downloadUrl")?.trim()?.ifEmpty { null }
            val artifact = json.obj("artifact")?.toArtifact()
            val cacheTtlSeconds = json.long("cacheTTLSeconds")
                ?: throw IllegalArgumentException("missing cacheTTLSeconds")
            // A zero TTL is accepted; negative values are rejected rather than clamped.
            require(cacheTtlSeconds >= 0L) { "cacheTTLSeconds must be non-negative" }
            // An offered update must name a newer build and say where to download it.
            if (action == AppUpdateAction.Optional || action == AppUpdateAction.Force) {
                val resolvedTarget = requireNotNull(target) { "update action requires target" }
                require(!resolvedTarget.id.isNullOrBlank()) { "update target requires id" }
                // Strictly newer: with current build 120, a target build of 120 fails and 121
                // passes.
                require(resolvedTarget.build > current.build) {
                    "update target build must be newer than current build"
                }
                require(!downloadUrl.isNullOrBlank()) { "update action requires downloadUrl" }
                requireNotNull(artifact) { "update action requires artifact" }
            }
            return AppUpdateCheckResponse(
                schemaVersion = schemaVersion,
                configRevision = json.requiredLong("configRevision", allowZero = true),
                current = current,
                minimum = json.obj("minimum")?.toRelease(requireId = false),
                stable = json.obj("stable")?.toRelease(requireId = false),
                target = target,
                action = action,
                decisionReason = json.string("decisionReason"),
                downloadUrl = downloadUrl,
                artifact = artifact,
                releaseNotes = json.string("releaseNotes"),
                message = json.obj("message")?.let {
                    AppUpdateMessage(
                        title = it.string("title"),
                        body = it.string("body"),
                    )
                },
                cacheTtlSeconds = cacheTtlSeconds,
            )
        }
    }
}
