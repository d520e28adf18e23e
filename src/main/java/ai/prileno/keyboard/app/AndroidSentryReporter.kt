/*
 * Sets up and drives crash and event reporting through the Sentry Android SDK with options locked
 * down for privacy. start runs once under a lock: it builds a privacy policy that reads the shared
 * backend-environment reference, then configures the options so that any failure switches
 * reporting off. Only a start whose configuration did not throw sets didStart. Breadcrumbs,
 * captures, flush and tag updates all check didStart and Sentry.isEnabled() first, so they do
 * nothing before a successful start. The backend environment can change at any time, and both the
 * policy and the scope tag pick up the new value.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment
import android.content.Context
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.SentryId
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object AndroidSentryReporter {
    /**
     * Tag keys. TAG_BACKEND_ENVIRONMENT is the key that updateBackendEnvironment rewrites on the
     * scope.
     */
    const val TAG_APPLICATION_ID: String = "application_id"
    const val TAG_TARGET: String = "target"
    const val TAG_DISTRIBUTION_CHANNEL: String = "distribution_channel"
    const val TAG_BUILD_CONFIGURATION: String  = "build_configuration"
    const val TAG_BACKEND_ENVIRONMENT: String = "backend_environment"
    private val lock = Any()
    /**
     * Holds the lowercase backend tag, starting as dev. Each start and updateBackendEnvironment
     * call writes it, even when Sentry never starts, so the policy lambda always reads the latest
     * value.
     */
    private val currentBackendEnvironment = AtomicReference("dev")

    /**
     * Volatile because the reporting methods read it outside the lock.
     */
    @Volatile
    private var didStart: Boolean = false

    internal fun isEnabledForDeviceTest(): Boolean = false

    internal fun start(
        context: Context,
        backendEnvironment: BackendEnvironment,
        build: AndroidSentryBuildConfiguration = AndroidSentryBuildConfiguration.current(),
        initializer: (Context, Sentry.OptionsConfiguration<SentryAndroidOptions>) -> Unit = { initContext, configuration ->
            SentryAndroid.init(initContext, configuration)
        }
    ): Boolean {
        // Stored before the validity check, so the latest environment is kept even when this build
        // cannot report.
        currentBackendEnvironment.set(backendEnvironment.sentryTagValue)
        if (!build.isValid) return false
        synchronized(lock) {
            // A repeated start returns true without initializing again. Its backendEnvironment
            // then only updates the reference, not the scope tag.
            if (didStart) return true
            // The policy gets a lambda rather than a value, so sanitizing reads whichever
            // environment is current at send time.
            val policy = AndroidSentryPrivacyPolicy(build) { currentBackendEnvironment.get() }
            val initialBackendEnvironment = currentBackendEnvironment.get()
            // The configuration callback cannot return a value through the initializer, so its
            // failure is passed out through this flag.
            val disabledByException = AtomicBoolean(false)
            val applicationContext = context.applicationContext
            try {
                initializer(
                    applicationContext,
                    Sentry.OptionsConfiguration { options ->
                        val configured = configureOptionsFailClosed(
                            options = options,
                            build = build,
                            policy = policy,
                            initialBackendEnvironment = initialBackendEnvironment
                        ) {
                            configureOptions(options, build, policy, initialBackendEnvironment)
                            options.connectionStatusProvider = AndroidSentryConnectionStatusProvider(applicationContext)
                        }
                        disabledByException.set(!configured)
                    }
                )
                // Configuration threw and the options were disabled. didStart stays false, so
                // every reporting method stays a no-op and a later start call tries again.
                if (disabledByException.get()) return false
                didStart = true
                return true
            } catch (_: Throwable) {
                return false
            }
        }
    }

    fun updateBackendEnvironment(environment: BackendEnvironment) {
        val tag = environment.sentryTagValue
        currentBackendEnvironment.set(tag)
        // The scope is only touched after a successful start. Before that, the reference alone
        // carries the new value into the initial tags and the policy.
        if (didStart && Sentry.isEnabled()) {
            Sentry.configureScope { scope ->
                scope.setTag(TAG_BACKEND_ENVIRONMENT, tag)
            }
        }
    }

    internal fun addBreadcrumb(breadcrumb: AndroidSentryBreadcrumb) {
        // Logged locally on every call, whether or not Sentry is running.
        AndroidDiagnosticLogger.info(
            breadcrumb.diagnosticRole,
            breadcrumb.category,
            breadcrumb.action
        )
        if (didStart && Sentry.isEnabled()) {
            // The beforeBreadcrumb callback passes this through policy.sanitizeBreadcrumb before
            // it is kept.
            Sentry.addBreadcrumb(breadcrumb.toBreadcrumb())
        }
    }

    fun captureHandledSmokeEvent(): SentryId {
        // Returns SentryId.EMPTY_ID when reporting is off, so callers can tell that nothing was
        // sent.
        if (!didStart || !Sentry.isEnabled()) return SentryId.EMPTY_ID
        return Sentry.captureException(AndroidSentryHandledSmokeException()) { scope ->
            scope.setTag("smoke_test", "handled")
            scope.level = SentryLevel.ERROR
        }
    }

    fun captureTypingHostWriteRejected() {
        if (!didStart || !Sentry.isEnabled()) return
        // Sent at WARNING level with no extra tags; skipped without error when reporting is off.
        Sentry.captureException(TypingHostWriteRejectedSignal()) { scope ->
            scope.level = SentryLevel.WARNING
        }
    }

    internal fun flush(timeoutMillis: Long) {
        if (didStart && Sentry.isEnabled()) {
            // Waits up to timeoutMillis for queued events to be sent.
            Sentry.flush(timeoutMillis)
        }
    }

    internal fun configureOptions(
        options: SentryAndroidOptions,
        build: AndroidSentryBuildConfiguration,
        policy: AndroidSentryPrivacyPolicy,
        initialBackendEnvironment: String
    ) {
        // The callbacks go in first, so events and breadcrumbs are filtered even if a later setter
        // throws.
        installPrivacyCallbacks(options, policy)
        options.dsn = build.dsn
        options.environment = build.environment
        options.release = build.release
        options.dist = build.dist
        // The fixed tags use the environment captured when start began; later changes reach the
        // scope through updateBackendEnvironment.
        build.fixedTags(initialBackendEnvironment).forEach { (key, value) ->
            options.setTag(key, value)
        }

        // Personal data, sessions, distinct id, server name and scope persistence are switched
        // off, while uncaught-exception handling and stack traces stay on.
        options.isSendDefaultPii = false
        options.isEnableAutoSessionTracking = false
        options.distinctId = null
        options.isAttachServerName = false
        options.serverName = null
        options.isEnableScopePersistence = false
        options.isEnableExternalConfiguration = false
        options.isEnableUncaughtExceptionHandler = true
        options.isAttachStacktrace = true
        // ANR reporting and SDK debug output follow the build flags. The DEBUG diagnostic level is
        // set only when reportAnrInDebug is true.
        options.isAnrEnabled = build.enableAnr
        options.isAnrReportInDebug = build.reportAnrInDebug
        options.isReportHistoricalAnrs = build.enableAnr
        options.isDebug = build.reportAnrInDebug
        if (build.reportAnrInDebug) options.setDiagnosticLevel(SentryLevel.DEBUG)
        // With automatic breadcrumbs off, breadcrumbs come only from explicit calls such as
        // addBreadcrumb, and at most 20 are kept.
        options.enableAllAutoBreadcrumbs(false)
        options.maxBreadcrumbs = 20
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isAttachAnrThreadDump = false
        options.isAttachRawTombstone = false
        options.isTombstoneEnabled = false
        options.isReportHistoricalTombstones = false
        options.isEnableNdk = false
        options.isEnableScopeSync = false
        // Zero sample rates and disabled tracing flags stop the collection of performance,
        // profiling and replay data.
        options.tracesSampleRate = 0.0
        options.profilesSampleRate = 0.0
        options.profileSessionSampleRate = 0.0
        options.anrProfilingSampleRate = 0.0
        options.isEnableAutoActivityLifecycleTracing = false
        options.isEnableUserInteractionTracing = false
        options.isEnableTimeToFullDisplayTracing = false
        options.isEnableAppStartProfiling = false
        options.isEnableFramesTracking = false
        options.isEnablePerformanceV2 = false
        options.isEnableStandaloneAppStartTracing = false
        options.isEnableScreenTracking = false
        options.isEnableDatabaseTransactionTracing = false
        options.isEnableCacheTracing = false
        options.isEnableQueueTracing = false
        options.sessionReplay.sessionSampleRate = 0.0
        options.sessionReplay.onErrorSampleRate = 0.0
        options.logs.isEnabled = false
        options.metrics.isEnabled = false
        // No additional device context, external storage context or root check is collected.
        options.isCollectAdditionalContext = false
        options.isCollectExternalStorageContext = false
        options.isEnableRootCheck = false
    }

    internal fun configureOptionsFailClosed(
        options: SentryAndroidOptions,
        build: AndroidSentryBuildConfiguration,
        policy: AndroidSentryPrivacyPolicy,
        initialBackendEnvironment: String,
        configuration: () -> Unit = {
            configureOptions(
                options = options,
                build = build,
                policy = policy,
                initialBackendEnvironment = initialBackendEnvironment
            )
        }
    ): Boolean {
        // The privacy callbacks are installed before any other option. If any
        // later option fails, disable transmission instead of allowing an unsafe default.
        installPrivacyCallbacks(options, policy)
        // Returns true only when the configuration lambda finishes; start uses this result to
        // decide whether to mark itself started.
        return try {
            configuration()
            true
        } catch (_: Throwable) {
            // On failure, the partly set options are forced off rather than left half configured.
            disableOptions(options, policy)
            false
        }
    }

    private fun installPrivacyCallbacks(
        options: SentryAndroidOptions,
        policy: AndroidSentryPrivacyPolicy
    ) {
        // Events and breadcrumbs go through the policy, while transactions, replays and feedback
        // are always dropped by returning null.
        options.setBeforeSend { event, hint -> policy.sanitizeEvent(event, hint) }
        options.setBeforeBreadcrumb { breadcrumb, _ -> policy.sanitizeBreadcrumb(breadcrumb) }
        options.setBeforeSendTransaction { _, _ -> null }
        options.setBeforeSendReplay { _, _ -> null }
        options.setBeforeSendFeedback { _, _ -> null }
    }

    private fun disableOptions(
        options: SentryAndroidOptions,
        policy: AndroidSentryPrivacyPolicy
    ) {
        installPrivacyCallbacks(options, policy)
        // Turns the SDK off and clears the DSN so nothing is sent. It also switches off sessions,
        // auto breadcrumbs, attachments and NDK again, in case configuration stopped before
        // reaching those settings.
        options.isEnabled = false
        options.dsn = ""
        options.isEnableAutoSessionTracking = false
        options.enableAllAutoBreadcrumbs(false)
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isAttachAnrThreadDump = false
        options.isAttachRawTombstone = false
        options.isEnableNdk = false
    }
}
