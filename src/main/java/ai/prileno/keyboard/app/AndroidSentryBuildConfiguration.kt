/*
 * Holds the Sentry settings for an Android build and checks that they agree with each other. The
 * DSN must be an https URI on one fixed host. The environment must come from a fixed set. The
 * release must have the form "applicationId@…+dist", where dist is a positive integer with no
 * leading zero. fixedTags turns the build fields into an ordered tag map, and current() builds the
 * production instance.
 */
package ai.prileno.keyboard.app

import java.net.URI

internal data class AndroidSentryBuildConfiguration(
    val dsn: String,
    val environment: String,
    val release: String,
    val dist: String,
    val applicationId: String,
    val buildConfiguration: String,
    val distributionChannel: String,
    val reportAnrInDebug: Boolean = false,
    val enableAnr: Boolean = true
) {
    val isValid: Boolean
        get() = hasExpectedDsnEndpoint() &&
            environment in VALID_ENVIRONMENTS &&
            release.isNotBlank() &&
            dist.matches(Regex("^[1-9][0-9]*$")) &&
            applicationId.isNotBlank() &&
            release.startsWith("$applicationId@") &&
            release.endsWith("+$dist") &&
            buildConfiguration.isNotBlank() &&
            distributionChannel.isNotBlank()

    /**
     * linkedMapOf keeps insertion order, so tags come out in the order listed; backendEnvironment
     * is passed through as given, without checks.
     */
    fun fixedTags(backendEnvironment: String): Map<String, String> = linkedMapOf(
        "target" to "android",
        "application_id" to applicationId,
        "build_configuration" to buildConfiguration,
        "distribution_channel" to distributionChannel,
        "backend_environment" to backendEnvironment
    )

    // Accepts only https DSNs on the expected host, with a key, default port and a numeric project path.
    private fun hasExpectedDsnEndpoint(): Boolean = runCatching {
        // The URI constructor throws on malformed input, and runCatching turns that into false.
        val uri = URI(dsn)
        uri.scheme == "https" &&
            uri.host == SENTRY_HOST &&
            !uri.userInfo.isNullOrBlank() &&
            uri.port in setOf(-1, 443) &&
            uri.path.matches(Regex("^/[1-9][0-9]*$")) &&
            uri.query == null &&
            uri.fragment == null
    }.getOrDefault(false)

    companion object {
        private const val SENTRY_HOST = "sentry.example"

        private val VALID_ENVIRONMENTS = setOf(
            "local",
            "dev",
            "dev-bootstrap",
            "production"
        )

        // Every other field here is a literal that passes isValid, so the instance's validity
        // rests on AppBuildConfig.distributionChannel being non-blank.
        fun current(): AndroidSentryBuildConfiguration = AndroidSentryBuildConfiguration(
            dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/5",
            environment = "production",
            release = "ai.prileno.keyboard@1.0.16+20",
            dist = "20",
            applicationId = "ai.prileno.keyboard",
            buildConfiguration = "release",
            distributionChannel = AppBuildConfig.distributionChannel,
            reportAnrInDebug = false,
            enableAnr = true
        )
    }
}
