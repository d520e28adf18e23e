/*
 * Checks build identity values at construction and turns them into request headers. headers()
 * builds the name-to-value map, and applyTo copies that map onto an OkHttp Request.Builder.
 * Because init rejects bad input, every constructed instance carries values that pass these
 * checks.
 */
package ai.prileno.keyboard.core

import okhttp3.Request

/** Build identity headers attached to client requests. */
data class ClientBuildMetadata(
    val platform: String,
    val channel: String,
    val appId: String,
    val appVersion: String,
    val appBuild: Long,
    val installIdHash: String,
) {
    init {
        require(platform.isNotBlank()) { "platform is required" }
        require(channel.isNotBlank()) { "channel is required" }
        require(appId.isNotBlank()) { "appId is required" }
        require(appVersion.isNotBlank()) { "appVersion is required" }
        require(appBuild > 0L) { "appBuild must be positive" }
        // The hash must be exactly 64 lowercase hex characters, so uppercase hex or a 63-character
        // value fails.
        require(INSTALL_HASH_PATTERN.matches(installIdHash)) { "installIdHash must be lowercase SHA-256" }
        // Rejects CR or LF in any string so no value can split a header line; appBuild is a number
        // and needs no such check.
        require(listOf(platform, channel, appId, appVersion, installIdHash).none { '\r' in it || '\n' in it }) {
            "client metadata contains a newline"
        }
    }

    /**
     * linkedMapOf keeps insertion order, so the headers are applied in the listed order.
     */
    fun headers(): Map<String, String> = linkedMapOf(
        HEADER_PLATFORM to platform,
        HEADER_CHANNEL to channel,
        HEADER_APP_ID to appId,
        HEADER_APP_VERSION to appVersion,
        HEADER_APP_BUILD to appBuild.toString(),
        HEADER_INSTALL_ID_HASH to installIdHash,
    )

    fun applyTo(builder: Request.Builder): Request.Builder {
        for ((key, value) in headers()) {
            // header() replaces any existing value with the same name, so repeated calls leave one
            // value per header.
            builder.header(key, value)
        }
        return builder
    }

    companion object {
        const val HEADER_PLATFORM = "X-AK-Platform"
        const val HEADER_CHANNEL = "X-AK-Channel"
        const val HEADER_APP_ID = "X-AK-App-Id"
        const val HEADER_APP_VERSION = "X-AK-App-Version"
        const val HEADER_APP_BUILD = "X-AK-App-Build"
        const val HEADER_INSTALL_ID_HASH = "X-AK-Install-Id-Hash"
        private val INSTALL_HASH_PATTERN = Regex("^[0-9a-f]{64}$")
    }
}
