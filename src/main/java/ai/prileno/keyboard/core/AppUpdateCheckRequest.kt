/*
 * Holds the fields of an update check, throwing at construction on blank text or a non-positive
 * build, and turns them into a JSON string.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class AppUpdateCheckRequest(
    val platform: String,
    val channel: String,
    val appId: String,
    val version: String,
    val build: Long,
    val locale: String,
    val installIdHash: String?,
) {
    init {
        require(platform.isNotBlank()) { "platform is required" }
        require(channel.isNotBlank()) { "channel is required" }
        require(appId.isNotBlank()) { "appId is required" }
        require(version.isNotBlank()) { "version is required" }
        // Zero is rejected as well, so build 0 throws while 1 passes.
        require(build > 0) { "build must be positive" }
        require(locale.isNotBlank()) { "locale is required" }
        // Null skips the check, which makes the hash optional.
        if (installIdHash != null) {
            requireSha256(installIdHash)
        }
    }

    /**
     * Build is written as a numeric JSON primitive; every other field goes through jsonString.
     */
    fun toJsonString(): String = jsonObjectOf(
        "platform" to jsonString(platform),
        "channel" to jsonString(channel),
        "appId" to jsonString(appId),
        "version" to jsonString(version),
        "build" to JsonPrimitive(build),
        "locale" to jsonString(locale),
        "installIdHash" to jsonString(installIdHash),
    ).toString()
}
