package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AdoptionOriginClient

internal class AdoptionOriginFactory(
    private val appVersion: String,
    private val appBuild: String,
    private val distributionChannel: String,
    private val service: AgentKeyboardImeService,
) : () -> AdoptionOriginClient {
    /**
     * Each call builds a new client that reads the current host package; a null or blank package
     * gives a null fingerprint, so an empty name is never fingerprinted.
     */
    override fun invoke(): AdoptionOriginClient =
        AdoptionOriginClient(
            appVersion = appVersion,
            appBuild = appBuild,
            distributionChannel = distributionChannel,
            sessionId = service.adoptionClientSessionId,
            hostAppIdHash = service.adoptionHostPackageForCapture
                .get()
                ?.takeIf(String::isNotBlank)
                ?.let { service.adoptionFingerprint.of("host-app", it) },
        )
}
