/*
 * Holds the directory paths and the version and identity strings passed to the native deploy call,
 * built from a prepared runtime.
 */
package ai.prileno.keyboard.rime

data class NativeRimeRuntimeOptions(
    val sharedDataDirectory: String,
    val userDataDirectory: String,
    val prebuiltDataDirectory: String,
    val stagingDirectory: String,
    val logDirectory: String,
    val distributionVersion: String,
    val sharedSupportIdentity: String,
) {
    /**
     * Joins all seven fields with "|" in declaration order; for example, paths /s, /u, /p, /t, /l
     * with version 1 and identity x give "/s|/u|/p|/t|/l|1|x". NativeRimeRuntime compares this
     * string with the deploy receipt, so a change in the field order changes the identity.
     */
    val runtimeIdentity: String
        get() = listOf(
            sharedDataDirectory,
            userDataDirectory,
            prebuiltDataDirectory,
            stagingDirectory,
            logDirectory,
            distributionVersion,
            sharedSupportIdentity,
        ).joinToString(separator = "|")

    companion object {
        fun from(preparedRuntime: RimePreparedRuntime, distributionVersion: String): NativeRimeRuntimeOptions {
            val paths = preparedRuntime.paths
            return NativeRimeRuntimeOptions(
                sharedDataDirectory = paths.sharedSupport.path,
                userDataDirectory = paths.userData.path,
                prebuiltDataDirectory = paths.prebuiltData.path,
                stagingDirectory = paths.staging.path,
                logDirectory = paths.logs.path,
                distributionVersion = distributionVersion,
                sharedSupportIdentity = preparedRuntime.sharedSupportIdentity,
            )
        }
    }
}
