/*
 * Builds client metadata from fixed platform, app ID and version values plus the current
 * distribution channel. The install ID hash comes from AndroidInstallIdentity backed by AppPrefs.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ClientBuildMetadata
import android.content.Context

class AndroidClientBuildMetadataProvider(context: Context) {
    /**
     * Holding the application context avoids retaining a shorter-lived caller context.
     */
    private val appContext = context.applicationContext
    private val identity = AndroidInstallIdentity(AppPrefs.prefs(appContext))

    fun current(): ClientBuildMetadata = ClientBuildMetadata(
        platform = "android",
        channel = AppBuildConfig.distributionChannel,
        appId = "ai.prileno.keyboard",
        appVersion = "1.0.16",
        appBuild = 20L,
        installIdHash = identity.installIdHash(),
    )
}
