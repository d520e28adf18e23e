package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.AndroidScopedAuthSession
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import android.content.Context

/**
 * The process's Adoption delivery: it owns the durable outbox, installs the drain and retention
 * workers' drivers, and hands both schedules to WorkManager. Captured events reach the backend
 * through AdoptionDrainWorker runs, each uploading at most one batch for the active scope.
 */
internal class AndroidAdoptionDrainProcess private constructor(
    internal val store: AdoptionOutboxStore,
    private val drainScheduler: AdoptionDrainScheduler,
    private val retentionScheduler: AdoptionRetentionScheduler,
    private val drainDriver: AdoptionDrainWorkerDriver,
    private val retentionDriver: AdoptionRetentionWorkerDriver,
    private val currentBackendEnvironment: () -> BackendEnvironment,
    private val readSessionScopeId: () -> AndroidScopedAuthSession?,
) {
    private var drainInstallation: AdoptionDrainWorkerInstallation? = null
    private var retentionInstallation: AdoptionRetentionWorkerInstallation? = null

    /**
     * Work queued by an earlier process runs against the restored schedules; the current scope's
     * pending events are armed as well.
     */
    fun start() {
        if (drainInstallation != null) return
        drainInstallation = AdoptionDrainWorkerRuntime.install { drainDriver }
        retentionInstallation = AdoptionRetentionWorkerRuntime.install { retentionDriver }
        drainScheduler.restoreAuthoritativeSchedule()
        retentionScheduler.restoreAuthoritativeSchedule()
        activateCurrentScope()
    }

    /**
     * Arms the drain for the signed-in owner's events in the current environment. Without a
     * session there is no scope to deliver, so nothing changes.
     */
    fun activateCurrentScope() {
        val authority = AndroidAdoptionSessionAuthority.capture(currentBackendEnvironment(), readSessionScopeId()) ?: return
        drainScheduler.activateDeliveryScope(authority.deliveryScope)
    }

    fun publishSchedulePermit(permit: AdoptionDrainScheduleSnapshot) {
        drainScheduler.enqueuePublishedPermit(permit)
    }

    fun publishRetentionPermit(permit: AdoptionRetentionScheduleSnapshot) {
        retentionScheduler.enqueuePublishedPermit(permit)
    }

    /**
     * Workers that run after this find no driver and are retried by WorkManager in a later process.
     */
    fun close() {
        drainInstallation?.let(AdoptionDrainWorkerRuntime::uninstall)
        retentionInstallation?.let(AdoptionRetentionWorkerRuntime::uninstall)
        drainInstallation = null
        retentionInstallation = null
        store.close()
    }

    companion object {
        fun create(
            context: Context,
            currentBackendEnvironment: () -> BackendEnvironment,
            readSessionScopeId: () -> AndroidScopedAuthSession?,
            isRemoteDrainEnabled: (BackendEnvironment) -> Boolean,
            submit: (BackendEnvironment) -> AgentKeyboardApiClient,
            refreshAfterUnauthorized: (AdoptionDeliveryScope, AuthSession) -> AuthSession?,
        ): AndroidAdoptionDrainProcess {
            val appContext = context.applicationContext
            val store = AdoptionOutboxStore(appContext)
            val drainScheduler = AdoptionDrainScheduler(store, WorkManagerAdoptionDrainWorkQueue(appContext), CurrentTimeMillis)
            val retentionScheduler =
                AdoptionRetentionScheduler(store, WorkManagerAdoptionRetentionWorkQueue(appContext), CurrentTimeMillis)
            return AndroidAdoptionDrainProcess(
                store = store,
                drainScheduler = drainScheduler,
                retentionScheduler = retentionScheduler,
                drainDriver = createProcessOwnedAdoptionDrainWorkerDriver(
                    store = store,
                    scheduler = drainScheduler,
                    currentEnvironment = currentBackendEnvironment,
                    currentScopedSession = readSessionScopeId,
                    remoteDrainPolicyEnabled = isRemoteDrainEnabled,
                    clientProvider = submit,
                    refreshAfterUnauthorized = refreshAfterUnauthorized,
                    nowMs = CurrentTimeMillis,
                    networkClassifier = AndroidAdoptionNetworkClassifier(appContext),
                ),
                retentionDriver = AdoptionRetentionWorkerDriver(store, retentionScheduler, drainScheduler, CurrentTimeMillis),
                currentBackendEnvironment = currentBackendEnvironment,
                readSessionScopeId = readSessionScopeId,
            )
        }
    }
}

/**
 * Builds the worker driver. The executor reads the environment and session again on every batch,
 * so a sign-out or environment switch between batches parks the rows instead of uploading them
 * under another owner.
 */
internal fun createProcessOwnedAdoptionDrainWorkerDriver(
    store: AdoptionOutboxStore,
    scheduler: AdoptionDrainScheduler,
    currentEnvironment: () -> BackendEnvironment,
    currentScopedSession: () -> AndroidScopedAuthSession?,
    remoteDrainPolicyEnabled: (BackendEnvironment) -> Boolean,
    clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
    refreshAfterUnauthorized: (AdoptionDeliveryScope, AuthSession) -> AuthSession? = { _, _ -> null },
    nowMs: () -> Long,
    retryDelayMs: (Int) -> Long = { AdoptionOutboxStore.defaultRetryDelayMs(it) },
    networkClassifier: AdoptionDrainNetworkClassifier = AdoptionDrainNetworkClassifier {
        // Without a platform classifier every frame is treated as validated internet.
        AdoptionNetworkEvidence.InternetValidated
    },
): AdoptionDrainWorkerDriver = AdoptionDrainWorkerDriver(
    repository = store,
    batchExecutor = run {
        val uploader = AdoptionOutboxUploader(
            store = store,
            clientProvider = clientProvider,
            nowMs = nowMs,
            retryDelayMs = retryDelayMs,
            refreshAfterUnauthorized = refreshAfterUnauthorized,
        )
        // Runs one bounded batch for one scope and records the outcome in the health monitor.
        AdoptionDrainBatchExecutor { deliveryScope, _ ->
            val pendingAtStart = store.pendingCount(deliveryScope)
            val scopedSession = currentScopedSession()
            val session = resolveAdoptionDrainSession(
                deliveryScope = deliveryScope,
                currentEnvironment = currentEnvironment(),
                currentScopedSession = scopedSession,
                remoteDrainPolicyEnabled = remoteDrainPolicyEnabled,
            )
            // With no usable session the rows stay in the store, and health is reported only if
            // something was pending when the batch started.
            if (session == null) {
                // A scope mismatch parks the rows instead of failing the batch.
                if (pendingAtStart > 0) {
                    store.healthMonitor.scopeMismatch(deliveryScope, pendingAtStart)
                }
                return@AdoptionDrainBatchExecutor AdoptionDrainBatchOutcome.ExpectedParked
            }
            val result = uploader.flushOnce(deliveryScope, session)
            val pendingAfter = store.pendingCount(deliveryScope)
            // Only the first matching branch reports. A batch with both retries and dead letters
            // is recorded as retry-scheduled only, so keep this order.
            when {
                // Uses the count from before the flush, because mismatched rows were not
                // delivered.
                result.status == AdoptionFlushStatus.ScopeMismatch && pendingAtStart > 0 ->
                    store.healthMonitor.scopeMismatch(deliveryScope, pendingAtStart)
                result.retryScheduled > 0 ->
                    store.healthMonitor.retryScheduled(deliveryScope, pendingAfter, result.retryScheduled)
                result.deadLettered > 0 ->
                    store.healthMonitor.rejected(deliveryScope, pendingAfter, result.deadLettered)
                pendingAfter == 0 -> store.healthMonitor.deliveryIdle(deliveryScope)
                else -> store.healthMonitor.captured(deliveryScope, pendingAfter)
            }
            // Only scheduled retries make the batch retryable. A batch whose rows were all
            // dead-lettered still counts as Completed.
            if (result.retryScheduled > 0) {
                AdoptionDrainBatchOutcome.RetryableFailure
            } else {
                AdoptionDrainBatchOutcome.Completed
            }
        }
    },
    scheduler = scheduler,
    nowMs = nowMs,
    networkClassifier = networkClassifier,
)

/**
 * Returns the current session only when the current environment matches the
 * delivery scope's environment, remote drain is enabled for it, and the
 * session's user owns the scope; otherwise returns null.
 */
internal fun resolveAdoptionDrainSession(
    deliveryScope: AdoptionDeliveryScope,
    currentEnvironment: BackendEnvironment,
    currentScopedSession: AndroidScopedAuthSession?,
    remoteDrainPolicyEnabled: (BackendEnvironment) -> Boolean,
): AuthSession? {
    // The policy is checked for the scope's environment, which equals the current one once the
    // first test passes.
    if (currentEnvironment != deliveryScope.environment ||
        !remoteDrainPolicyEnabled(deliveryScope.environment)
    ) {
        return null
    }
    val session = currentScopedSession?.session ?: return null
    // A session of another user yields null even when the environment matches.
    return session.takeIf { it.user.id == deliveryScope.ownerScopeId }
}
