/*
 * Decides whether the running build needs an update and reports update events. Automatic checks
 * first use a cached response, while manual checks always ask the remote checker. Every response
 * returned is required to describe this exact build and version, and the force-update store is
 * then recorded or cleared to match the response's action. Fresh responses are cached for their
 * TTL, and a TTL of zero or less clears the cache instead.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AppUpdateAction
import ai.prileno.keyboard.core.AppUpdateCheckRequest
import ai.prileno.keyboard.core.AppUpdateCheckResponse
import ai.prileno.keyboard.core.AppUpdateEventRequest
import ai.prileno.keyboard.core.AppUpdateEventType
import ai.prileno.keyboard.core.ClientBuildMetadata
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID

internal class AndroidAppUpdateRepository(
    private val metadata: ClientBuildMetadata,
    private val remoteChecker: AppUpdateRemoteChecker,
    private val remoteEventSink: AppUpdateRemoteEventSink,
    private val cache: AppUpdateCache,
    private val forceStore: ForceUpdateStore,
    private val locale: () -> String = { Locale.getDefault().toLanguageTag() },
    private val nowEpochMs: () -> Long = System::currentTimeMillis
) {
    // Passing manual = true skips the cache read, so the result always comes from a remote call.
    fun check(manual: Boolean): AppUpdateCheckResponse {
        if (!manual) {
            val cached = cache.load(nowEpochMs())
            if (cached != null) {
                // A cached response for another build or version, such as one saved before the app
                // was upgraded, is dropped so that a remote check runs.
                if (
                    cached.current.build == metadata.appBuild &&
                    cached.current.version == metadata.appVersion
                ) {
                    // The force store is synced on the cached path too, so it agrees with whatever
                    // response check returns.
                    if (cached.action == AppUpdateAction.Force) {
                        forceStore.record(cached)
                    } else {
                        forceStore.clear()
                    }
                    return cached
                }
                cache.clear()
            }
        }
        val response = remoteChecker.check(
            AppUpdateCheckRequest(
                platform = metadata.platform,
                channel = metadata.channel,
                appId = metadata.appId,
                version = metadata.appVersion,
                build = metadata.appBuild,
                locale = locale().ifBlank { "zh-CN" },
                installIdHash = metadata.installIdHash
            )
        )
        // On a mismatch this throws IllegalArgumentException before anything is cached or recorded
        // in the force store.
        require(
            response.current.build == metadata.appBuild &&
                response.current.version == metadata.appVersion
        ) {
            "update response current build/version mismatch"
        }
        // The TTL is in seconds and becomes an absolute expiry in ms, for example 300 gives now +
        // 300000.
        val ttl = response.effectiveCacheTtlSeconds
        if (ttl > 0) {
            cache.save(response, nowEpochMs() + ttl * 1000L)
        } else {
            cache.clear()
        }
        // Every action is listed, so adding an action value fails compilation until it is handled
        // here.
        when (response.action) {
            AppUpdateAction.Force -> forceStore.record(response)
            AppUpdateAction.None,
            AppUpdateAction.Optional,
            AppUpdateAction.Unsupported,
            AppUpdateAction.ConfigError -> forceStore.clear()
        }
        return response
    }

    fun report(
        event: AppUpdateEventType,
        targetReleaseId: String,
        reason: String? = null,
        eventId: String = newEventId(event),
        fromBuild: Long = metadata.appBuild
    ) {
        // The reason is cut to its first 64 characters, and a null reason stays null.
        remoteEventSink.report(
            AppUpdateEventRequest(
                eventId = eventId,
                event = event,
                platform = metadata.platform,
                channel = metadata.channel,
                appId = metadata.appId,
                fromBuild = fromBuild,
                targetReleaseId = targetReleaseId,
                reason = reason?.take(64)
            )
        )
    }

    val currentBuild: Long get() = metadata.appBuild

    companion object {
        fun fromClient(
            client: AgentKeyboardApiClient,
            metadata: ClientBuildMetadata,
            preferences: SharedPreferences,
            forceStore: ForceUpdateStore
        ): AndroidAppUpdateRepository = AndroidAppUpdateRepository(
            metadata = metadata,
            remoteChecker = client::checkAppUpdate,
            remoteEventSink = client::reportAppUpdateEvent,
            cache = SharedPreferencesAppUpdateCache(preferences),
            forceStore = forceStore
        )

        /**
         * Builds ids shaped like "aku_<wireValue>_" followed by the 32 characters of a random UUID
         * without its four hyphens.
         */
        fun newEventId(event: AppUpdateEventType): String {
            val compact = UUID.randomUUID().toString().replace("-", "")
            return "aku_${event.wireValue}_$compact"
        }
    }
}
