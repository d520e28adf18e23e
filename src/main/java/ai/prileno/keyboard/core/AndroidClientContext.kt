/*
 * Describes the Android client's build, device, host package and backend environment, and renders
 * them as one JSON object string.
 */
package ai.prileno.keyboard.core

data class AndroidClientContext(
    val platform: String = "android",
    val distributionChannel: String,
    val appVersion: String,
    val appBuild: String,
    val osVersion: String,
    val deviceModel: String,
    val hostPackage: String?,
    val backendEnvironment: String,
) {
    /**
     * Each property goes under a key with its own name, built with the jsonObjectOf and jsonString
     * helpers and then rendered with toString.
     */
    fun toJsonString(): String = jsonObjectOf(
        "platform" to jsonString(platform),
        "distributionChannel" to jsonString(distributionChannel),
        "appVersion" to jsonString(appVersion),
        "appBuild" to jsonString(appBuild),
        "osVersion" to jsonString(osVersion),
        "deviceModel" to jsonString(deviceModel),
        "hostPackage" to jsonString(hostPackage),
        "backendEnvironment" to jsonString(backendEnvironment),
    ).toString()
}
