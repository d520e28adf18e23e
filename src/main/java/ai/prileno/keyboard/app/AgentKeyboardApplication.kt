/*
 * Sets up the process at startup: diagnostics, bundled emoji, Sentry tagged with the current
 * backend environment, and the adoption drain process. Two preference observers then re-activate
 * the drain for the current scope whenever the backend environment, auth identity or drain policy
 * changes. The drain process gets closures over a shared auth session store, the remote drain
 * policy and lazily resolved build metadata. After an unauthorized upload,
 * refreshAdoptionSessionAfterUnauthorized decides whether to refresh the session, adopt a newer
 * stored one, or give up. onTerminate closes the drain, then stops both observers.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.adoption.AdoptionDeliveryScope
import ai.prileno.keyboard.app.adoption.AndroidAdoptionDrainProcess
import ai.prileno.keyboard.app.adoption.AndroidAdoptionRemoteDrainPolicy
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ClientBuildMetadata

import android.app.Application
import android.content.SharedPreferences
import java.time.Instant

import androidx.emoji2.bundled.BundledEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import androidx.work.Configuration

class AgentKeyboardApplication : Application(), Configuration.Provider {
    /**
     * These three fields are set in onCreate and nulled in onTerminate. Callbacks reach them
     * through ?. so they do nothing outside that window.
     */
    private var backendEnvironmentObserver: BackendEnvironmentTagObserver? = null
    private var adoptionDrainProcess: AndroidAdoptionDrainProcess? = null
    private var adoptionDrainAuthObserver: AdoptionDrainAuthObserver? = null

    override fun onCreate() {
        super.onCreate()
        AndroidDiagnosticLogger.initialize(this)
        initEmojiCompat()
        val prefs = AppPrefs.prefs(this)
        val observer =
            BackendEnvironmentTagObserver(
                preferences = prefs,
                resolveEnvironment = AppBuildConfig::resolveBackendEnvironment,
                onEnvironmentChanged = { environment ->
                    AndroidSentryReporter.updateBackendEnvironment(environment)
                    adoptionDrainProcess?.activateCurrentScope()
                },
            )
        backendEnvironmentObserver = observer
        // Sentry gets the environment read before the observer starts listening, so it has a tag
        // from its first event.
        AndroidSentryReporter.start(this, observer.currentEnvironment())
        observer.start()
        // The drain process is assigned before the auth observer starts, so that observer's first
        // callback has a process to activate.
        adoptionDrainProcess = createAdoptionDrainProcess(prefs, observer).also { it.start() }
        adoptionDrainAuthObserver =
            AdoptionDrainAuthObserver(
                preferences = prefs,
                onAuthChanged = { adoptionDrainProcess?.activateCurrentScope() },
            ).also { it.start() }
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.APPLICATION_STARTED)
    }

    /**
     * Lets WorkManager, which the adoption drain schedules through, start on first use where the
     * manifest's startup provider has not run before onCreate (as under Robolectric).
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    private fun initEmojiCompat() {
        // This guard leaves an existing EmojiCompat configuration alone instead of initializing it
        // a second time.
        if (EmojiCompat.isConfigured()) return
        val config =
            BundledEmojiCompatConfig(this)
                .setReplaceAll(true)
        EmojiCompat.init(config)
    }

    override fun onLowMemory() {
        AndroidSentryReporter.addBreadcrumb(AndroidSentryBreadcrumb.LOW_MEMORY)
        super.onLowMemory()
    }

    override fun onTerminate() {
        // The process is closed and nulled first. A preference callback that arrives while the
        // observers are still registered then finds null and does nothing.
        adoptionDrainProcess?.close()
        adoptionDrainProcess = null
        adoptionDrainAuthObserver?.stop()
        adoptionDrainAuthObserver = null
        backendEnvironmentObserver?.stop()
        backendEnvironmentObserver = null
        super.onTerminate()
    }

    /**
     * Throws IllegalStateException before onCreate has run or after onTerminate.
     */
    internal fun adoptionDrainProcess(): AndroidAdoptionDrainProcess =
        checkNotNull(adoptionDrainProcess) { "Adoption drain process has not started" }

    internal fun activateAdoptionDrainForCurrentScope() {
        adoptionDrainProcess?.activateCurrentScope()
    }

    private fun createAdoptionDrainProcess(
        prefs: SharedPreferences,
        environmentObserver: BackendEnvironmentTagObserver,
    ): AndroidAdoptionDrainProcess {
        val authSessionStore = AndroidAuthSessionStore(prefs)
        val remoteDrainPolicy = AndroidAdoptionRemoteDrainPolicy(prefs)
        // Build metadata is resolved once, when the first client is created. SYNCHRONIZED makes
        // concurrent first uses share one result.
        val buildMetadata = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AndroidClientBuildMetadataProvider(this).current()
        }
        return AndroidAdoptionDrainProcess.create(
            context = this,
            currentBackendEnvironment = environmentObserver::currentEnvironment,
            readSessionScopeId = authSessionStore::readScoped,
            isRemoteDrainEnabled = { environment -> remoteDrainPolicy.isEnabled(environment.name) },
            submit = { backendEnvironment ->
                createAdoptionDrainProcessClient(buildMetadata, backendEnvironment)
            },
            refreshAfterUnauthorized = { scope, rejected ->
                refreshAdoptionSessionAfterUnauthorized(
                    scope,
                    rejected,
                    authSessionStore,
                    environmentObserver::currentEnvironment,
                    { environment, refreshToken ->
                        createAdoptionDrainProcessClient(buildMetadata, environment)
                            .refreshSession(refreshToken)
                    },
                )
            },
        )
    }

    /**
     * Refreshes the session the upload was refused with, only while the current environment is the
     * scope's and the session is its owner's. A session another writer stored in the meantime is
     * adopted instead of refreshing again; a refused refresh clears the stored session.
     */
    private fun refreshAdoptionSessionAfterUnauthorized(
        scope: AdoptionDeliveryScope,
        rejected: AuthSession,
        store: AndroidAuthSessionStore,
        currentEnvironment: () -> BackendEnvironment,
        refresh: (BackendEnvironment, String) -> AuthSession,
    ): AuthSession? {
        val environment = currentEnvironment()
        // Gives up if the environment changed since the scope was captured, or if the refused
        // session belongs to a user other than the scope's owner.
        if (environment != scope.environment || rejected.user.id != scope.ownerScopeId) return null
        val now = Instant.now()
        // If no session is stored, there is nothing to refresh or adopt.
        val stored = store.read(now) ?: return null
        // If the stored session is a different generation from the refused one, another writer has
        // replaced it. That session is returned only in the form usableForUser yields for the same
        // user, and no refresh request is made.
        if (!stored.matchesGeneration(rejected)) return stored.usableForUser(rejected.user.id, now)
        // runCatching turns any exception from the refresh call into the failure branch. Only
        // ApiError.AuthenticationRequired allows the store to clear the refused session; other
        // errors, such as network failures, keep it. Both branches let the store return a session
        // saved concurrently instead.
        return runCatching { refresh(environment, rejected.refreshToken) }.fold(
            onSuccess = { refreshed -> store.saveRefreshedOrAdoptCurrent(expected = rejected, refreshed = refreshed, now = now) },
            onFailure = { error ->
                store.adoptCurrentOrClearExpected(
                    expected = rejected,
                    now = now,
                    clearExpected = error is ApiError.AuthenticationRequired,
                )
            },
        )
    }

    /**
     * A fresh client is built per call, with its base URL taken from the given environment rather
     * than the current one.
     */
    private fun createAdoptionDrainProcessClient(
        buildMetadata: Lazy<ClientBuildMetadata>,
        backendEnvironment: BackendEnvironment,
    ): AgentKeyboardApiClient =
        AgentKeyboardApiClient(
            baseUrl = backendEnvironment.defaultBaseUrl,
            clientBuildMetadata = buildMetadata.value,
        )
}
