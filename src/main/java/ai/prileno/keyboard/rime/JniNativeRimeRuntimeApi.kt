/*
 * Passes each deployment option to one native deploy call as plain strings. It hands the returned
 * string array to NativeRimeDeployWireDecoder.
 */
package ai.prileno.keyboard.rime

/** Runtime deployment delegates to JNI and decodes the returned wire result. */
class JniNativeRimeRuntimeApi : NativeRimeRuntimeApi {
    /**
     * The runtime identity goes both to native code and to the decoder as the expected identity,
     * so the decoded result is checked against the identity that was requested.
     */
    override fun deploy(
        options: NativeRimeRuntimeOptions,
    ): NativeRimeDeployApiResult =
        NativeRimeDeployWireDecoder.decode(
            expectedRuntimeIdentity = options.runtimeIdentity,
            wire =
                nativeDeployRuntime(
                    sharedDataDirectory = options.sharedDataDirectory,
                    userDataDirectory = options.userDataDirectory,
                    prebuiltDataDirectory = options.prebuiltDataDirectory,
                    stagingDirectory = options.stagingDirectory,
                    logDirectory = options.logDirectory,
                    distributionVersion = options.distributionVersion,
                    runtimeIdentity = options.runtimeIdentity,
                ),
        )

    /**
     * Returns the raw string-array wire form, which deploy decodes rather than exposing it.
     */
    private external fun nativeDeployRuntime(
        sharedDataDirectory: String,
        userDataDirectory: String,
        prebuiltDataDirectory: String,
        stagingDirectory: String,
        logDirectory: String,
        distributionVersion: String,
        runtimeIdentity: String,
    ): Array<String>
}
