/*
 * Records product analytics events into a per-environment outbox and uploads them, gated by a
 * client policy fetched from the backend. The public calls record, flush and refreshPolicy only
 * wrap work in enqueue, which hands it to the scheduler; in production that is a one-thread
 * executor, so outbox and refresh state change one task at a time. record builds a V3 event,
 * checks it as a one-event batch, appends it and tries an upload. Capture runs only while the gate
 * reports a fresh enabled policy, and a fresh disabled policy purges that environment's outbox.
 * Policy fetches are coalesced and re-scheduled ahead of expiry, and close stops all further work.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.analytics.AndroidProductAnalyticsClientGate
import ai.prileno.keyboard.app.analytics.ProductAnalyticsGateDecision
import ai.prileno.keyboard.app.analytics.ProductAnalyticsOutboxStore
import ai.prileno.keyboard.app.analytics.ProductAnalyticsOutboxUploader
import ai.prileno.keyboard.app.analytics.SharedPreferencesAndroidProductAnalyticsClientGate
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsBatchRequest
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import ai.prileno.keyboard.core.ProductAnalyticsEventName
import ai.prileno.keyboard.core.ProductAnalyticsEventV3
import ai.prileno.keyboard.core.ProductAnalyticsOccurrence
import ai.prileno.keyboard.core.ProductAnalyticsPlatform
import ai.prileno.keyboard.core.ProductAnalyticsProducer
import ai.prileno.keyboard.core.ProductAnalyticsSource
import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The private constructor takes a bundled dependency set; the public and internal constructors
 * differ only in how they build that set.
 */
class AndroidProductAnalyticsReporter private constructor(
    context: Context,
    private val clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
    private val submit: ((AuthSession, ProductAnalyticsBatchRequest) -> Unit)?,
    dependencies: ProductAnalyticsReporterDependencies,
) {
    private val worker = dependencies.executor
    private val scheduler = dependencies.scheduler
    private val uploaderNowMs = dependencies.uploaderNowMs
    private val diagnostic = dependencies.diagnostic
    private val outbox = dependencies.outbox
    private val storeClose = dependencies.storeClose
    private val refreshSchedule = dependencies.refreshSchedule
    private val refreshCancel = dependencies.refreshCancel
    /**
     * Without an injected gate, policy state lives in its own SharedPreferences file, and
     * persistence errors go to the diagnostic callback instead of being thrown.
     */
    private val clientGate = dependencies.clientGate ?: SharedPreferencesAndroidProductAnalyticsClientGate(
        preferences = context.applicationContext.getSharedPreferences(CLIENT_GATE_PREFERENCES, Context.MODE_PRIVATE),
        nowMs = uploaderNowMs,
        onPersistenceFailure = { reportFailure(ProductAnalyticsReporterFailure.ClientPolicyPersistenceFailure) },
    )
    /**
     * The default fetch runs on the common pool through CompletableFuture.runAsync, and any
     * exception from the client or the request comes back as a failed Result.
     */
    private val policyFetch = dependencies.policyFetch ?: { environment, completion ->
        CompletableFuture.runAsync {
            completion(runCatching { clientProvider(environment).productAnalyticsClientPolicy() })
        }
    }
    private val uploader = ProductAnalyticsOutboxUploader(
        store = outbox,
        clientProvider = clientProvider,
        nowMs = uploaderNowMs,
        retryDelayMs = dependencies.retryDelayMs,
        submit = submit,
    )
    private val preferences = context.applicationContext.getSharedPreferences(
        "product_analytics_identity_v3",
        Context.MODE_PRIVATE,
    )
    /**
     * A new id for each reporter instance, while installationId persists across instances.
     */
    private val sessionId = UUID.randomUUID().toString()
    /**
     * Guards accepting and the swap of scheduledRefresh between caller threads and close.
     */
    private val lifecycleLock = Any()
    private var accepting = true
    /**
     * inFlight is the refresh whose fetch is running and requested is the latest one wanted; both
     * are changed from queued tasks, and startPolicyFetch's failure path also clears them.
     */
    private var inFlightPolicyRefresh: PolicyRefresh? = null
    private var requestedPolicyRefresh: PolicyRefresh? = null

    /**
     * Volatile because close reads and clears it on a caller thread while queued tasks replace it.
     */
    @Volatile
    internal var scheduledRefresh: Runnable? = null

    constructor(
        context: Context,
        clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
        submit: ((AuthSession, ProductAnalyticsBatchRequest) -> Unit)? = null,
    ) : this(context, clientProvider, submit, productionDependencies(context))

    internal constructor(
        context: Context,
        clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
        submit: ((AuthSession, ProductAnalyticsBatchRequest) -> Unit)?,
        outbox: ProductAnalyticsOutboxStore,
        databaseName: String,
        executor: ExecutorService,
        scheduler: (Runnable) -> Unit,
        uploaderNowMs: () -> Long,
        retryDelayMs: (Int) -> Long,
        diagnostic: (ProductAnalyticsReporterFailure) -> Unit,
        storeClose: (() -> Unit)? = null,
        clientGate: AndroidProductAnalyticsClientGate? = null,
        policyFetch: ((BackendEnvironment, (Result<ProductAnalyticsClientPolicy>) -> Unit) -> Unit)? = null,
        refreshSchedule: (Runnable, Long) -> Unit = { _, _ -> },
        refreshCancel: (Runnable) -> Unit = {},
    ) : this(
        context,
        clientProvider,
        submit,
        injectedProductAnalyticsReporterDependencies(
            context, outbox, databaseName, executor, scheduler, uploaderNowMs, retryDelayMs, diagnostic,
            storeClose, clientGate, policyFetch, refreshSchedule, refreshCancel,
        ),
    )

    /**
     * A stored id is reused only when it is a canonical v4 or v7 UUID; otherwise a new random id
     * is saved with apply, which writes asynchronously.
     */
    private val installationId: String
        get() {
            val existing = preferences.getString(INSTALLATION_ID_KEY, null)
            if (existing != null && isCanonicalV4OrV7Uuid(existing)) return existing
            return UUID.randomUUID().toString().also {
                preferences.edit().putString(INSTALLATION_ID_KEY, it).apply()
            }
        }

    fun record(
        session: AuthSession,
        environment: BackendEnvironment,
        name: ProductAnalyticsEventName,
        source: ProductAnalyticsSource,
        occurrence: ProductAnalyticsOccurrence,
        productId: String? = null,
    ) {
        enqueue {
            // The gate is checked when the task runs, not when record was called, so a policy
            // change in between still takes effect.
            if (!captureEnabled(environment)) return@enqueue
            // Building the occurrence again inside runCatching turns any rejection into an
            // InvalidOccurrence report and drops the event.
            val safeOccurrence = runCatching {
                ProductAnalyticsOccurrence(occurrence.eventId, occurrence.occurredAt)
            }.getOrElse {
                reportFailure(ProductAnalyticsReporterFailure.InvalidOccurrence)
                return@enqueue
            }
            val properties = buildMap {
                put("source", source.wireValue)
                // Only purchase starts carry a product id.
                if (name == ProductAnalyticsEventName.PurchaseStarted) {
                    // A null or blank product id is left out, and other event names never carry
                    // one.
                    productId?.takeIf { it.isNotBlank() }?.let { put("product_id", it) }
                }
            }
            val event = runCatching {
                ProductAnalyticsEventV3(
                    eventId = safeOccurrence.eventId,
                    name = name,
                    producer = ProductAnalyticsProducer.App,
                    occurredAt = safeOccurrence.occurredAt,
                    platform = ProductAnalyticsPlatform.Android,
                    appVersion = "1.0.16",
                    appBuild = 20,
                    analyticsInstallationId = installationId,
                    sessionId = sessionId,
                    properties = properties,
                )
            }.getOrElse {
                reportFailure(ProductAnalyticsReporterFailure.InvalidEvent)
                return@enqueue
            }
            // The batch is built only to check that the event is acceptable; the event itself is
            // appended alone.
            runCatching { ProductAnalyticsBatchRequest(listOf(event)) }.onFailure {
                reportFailure(ProductAnalyticsReporterFailure.InvalidBatch)
                return@enqueue
            }
            // Append and flush share one runCatching, so a failed append skips the upload; either
            // failure reports OutboxFailure.
            runCatching {
                outbox.append(environment, session.user.id, event, uploaderNowMs())
                uploader.flushOnce(session, environment)
            }.onFailure { reportFailure(ProductAnalyticsReporterFailure.OutboxFailure) }
        }
    }

    fun flush(session: AuthSession, environment: BackendEnvironment) {
        enqueue {
            if (!captureEnabled(environment)) return@enqueue
            runCatching { uploader.flushOnce(session, environment) }
                .onFailure { reportFailure(ProductAnalyticsReporterFailure.OutboxFailure) }
        }
    }

    fun refreshPolicy(environment: BackendEnvironment) = enqueue { beginPolicyRefresh(environment) }

    /**
     * A second call returns at once. The pending timer is cancelled and the store close is queued
     * before the worker shuts down; in production the scheduler submits to that worker, so
     * shutdown still runs tasks already queued, store close included.
     */
    fun close() {
        synchronized(lifecycleLock) {
            if (!accepting) return
            accepting = false
            scheduledRefresh?.let(refreshCancel)
            scheduledRefresh = null
            runCatching {
                scheduler(Runnable { runCatching(storeClose).onFailure { reportFailure(ProductAnalyticsReporterFailure.OutboxFailure) } })
            }
            worker.shutdown()
        }
    }

    /**
     * Scheduler exceptions such as a rejected submission are swallowed, and after close every
     * block is dropped without running.
     */
    internal fun enqueue(block: () -> Unit) {
        synchronized(lifecycleLock) {
            if (accepting) runCatching { scheduler(Runnable(block)) }
        }
    }

    /**
     * Any pending timer is cancelled first. A repeated request for the environment already
     * requested starts no new generation, so bursts of calls collapse into one fetch.
     */
    internal fun beginPolicyRefresh(environment: BackendEnvironment) {
        scheduledRefresh?.let(refreshCancel)
        scheduledRefresh = null
        if (clientGate.decision(environment) == ProductAnalyticsGateDecision.FreshDisabled) purgeEnvironment(environment)
        if (requestedPolicyRefresh?.environment != environment) {
            val refresh = PolicyRefresh(environment, clientGate.beginRefresh(environment))
            requestedPolicyRefresh = refresh
            if (inFlightPolicyRefresh == null) startPolicyFetch(refresh)
        }
    }

    private fun startPolicyFetch(refresh: PolicyRefresh) {
        inFlightPolicyRefresh = refresh
        runCatching {
            // The callback is re-queued so completion runs as a queued task; once the reporter is
            // closed the result is discarded.
            policyFetch(refresh.environment) { result ->
                enqueue { completePolicyRefresh(refresh, result) }
            }
        }.onFailure { completePolicyRefresh(refresh, Result.failure(it)) }
    }

    internal fun completePolicyRefresh(refresh: PolicyRefresh, result: Result<ProductAnalyticsClientPolicy>) {
        // Results from any fetch other than the in-flight one are ignored. PolicyRefresh compares
        // by value, so equal environment and generation count as the same refresh.
        if (inFlightPolicyRefresh != refresh) return
        inFlightPolicyRefresh = null
        // A newer request came in during the fetch: this result is dropped and the newer one is
        // fetched. With A in flight and B requested, A's completion starts B.
        if (requestedPolicyRefresh != refresh) {
            requestedPolicyRefresh?.let(::startPolicyFetch)
            return
        }
        requestedPolicyRefresh = null
        result.onSuccess { policy ->
            when (val decision = clientGate.completeRefresh(refresh.environment, refresh.generation, policy)) {
                is ProductAnalyticsGateDecision.FreshEnabled -> scheduleRefresh(decision)
                ProductAnalyticsGateDecision.FreshDisabled -> purgeEnvironment(refresh.environment)
                ProductAnalyticsGateDecision.MissingOrExpired -> Unit
            }
        }.onFailure {
            clientGate.failRefresh(refresh.environment, refresh.generation)
            reportFailure(ProductAnalyticsReporterFailure.ClientPolicyFetchFailure)
        }
    }

    /**
     * An enabled decision counts only when it names the same environment as the one asked about.
     */
    private fun captureEnabled(environment: BackendEnvironment): Boolean=
        when (val decision = clientGate.decision(environment)) {
            is ProductAnalyticsGateDecision.FreshEnabled -> decision.environment == environment
            ProductAnalyticsGateDecision.FreshDisabled -> { purgeEnvironment(environment); false }
            ProductAnalyticsGateDecision.MissingOrExpired -> false
        }

    private fun purgeEnvironment(environment: BackendEnvironment) {
        runCatching { outbox.deleteEnvironment(environment) }.onFailure { reportFailure(ProductAnalyticsReporterFailure.OutboxFailure) }
    }

    private fun scheduleRefresh(decision: ProductAnalyticsGateDecision.FreshEnabled) {
        val now = uploaderNowMs()
        // Refresh ahead of expiry; once that point has passed, fall back to the remaining lifetime.
        val delay = runCatching { Math.subtractExact(decision.expiresAtMs, REFRESH_AHEAD_MS) }
            .getOrDefault(Long.MIN_VALUE)
        val aheadDelay = runCatching { Math.subtractExact(delay, now) }.getOrDefault(0L)
        val adjustedDelay = if (aheadDelay > 0) aheadDelay else runCatching {
            Math.subtractExact(decision.expiresAtMs, now).coerceAtLeast(0)
        }.getOrDefault(0L)
        // When it fires, the timer checks that it is still scheduledRefresh, so a replaced or
        // cancelled timer that runs anyway does nothing.
        val runnable = object : Runnable {
            override fun run() = enqueue {
                if (scheduledRefresh !== this) return@enqueue
                scheduledRefresh = null
                beginPolicyRefresh(decision.environment)
            }
        }
        // Holding the lock against close means no timer is scheduled after the reporter stops.
        synchronized(lifecycleLock) {
            if (!accepting) return
            scheduledRefresh?.let(refreshCancel)
            scheduledRefresh = runnable
            // If scheduling throws, the field is cleared only while it still holds this runnable.
            runCatching { refreshSchedule(runnable, adjustedDelay) }.onFailure {
                if (scheduledRefresh === runnable) scheduledRefresh = null
                reportFailure(ProductAnalyticsReporterFailure.ClientPolicyFetchFailure)
            }
        }
    }

    private fun reportFailure(failure: ProductAnalyticsReporterFailure) {
        // Exceptions from the diagnostic callback are swallowed so that reporting a failure never
        // breaks the caller.
        runCatching { diagnostic(failure) }
    }

    private fun isCanonicalV4OrV7Uuid(value: String): Boolean =
        runCatching {
            val parsed = UUID.fromString(value)
            // Comparing the string round trip rejects non-canonical spellings such as upper case;
            // variant 2 is the RFC 4122 layout.
            parsed.toString() == value && parsed.version() in setOf(4, 7) && parsed.variant() == 2
        }.getOrDefault(false)

    /**
     * generation comes from the gate's beginRefresh and is passed back to completeRefresh or
     * failRefresh.
     */
    internal data class PolicyRefresh(
        val environment: BackendEnvironment,
        val generation: Long,
    )

    private companion object {
        private const val REFRESH_AHEAD_MS = 60_000L
        private const val INSTALLATION_ID_KEY = "installation_id"
        private const val CLIENT_GATE_PREFERENCES = "product_analytics_client_gate_v1"

        fun productionDependencies(context: Context): ProductAnalyticsReporterDependencies {
            // One thread runs both queued work and refresh timers; removeOnCancelPolicy removes
            // cancelled timers from its queue.
            val scheduled = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
            val refreshTasks = ProductAnalyticsRefreshTaskRegistry(scheduled)
            val store = ProductAnalyticsOutboxStore(context)
            return ProductAnalyticsReporterDependencies(
                outbox = store,
                executor = scheduled,
                scheduler = scheduled::execute,
                uploaderNowMs = System::currentTimeMillis,
                retryDelayMs = ProductAnalyticsOutboxStore::defaultRetryDelayMs,
                diagnostic = {},
                storeClose = store::close,
                clientGate = null,
                policyFetch = null,
                refreshSchedule = refreshTasks::schedule,
                refreshCancel = refreshTasks::cancel,
            )
        }

    }
}

// 未注入 outbox 时按 databaseName 新建；未注入 storeClose 时关闭所用的 outbox。
internal fun injectedProductAnalyticsReporterDependencies(
  context: Context,
  outbox: ProductAnalyticsOutboxStore?,
  databaseName: String,
  executor: ExecutorService,
  scheduler: (Runnable) -> Unit,
  uploaderNowMs: () -> Long,
  retryDelayMs: (Int) -> Long,
  diagnostic: (ProductAnalyticsReporterFailure) -> Unit,
  storeClose: (() -> Unit)?,
  clientGate: AndroidProductAnalyticsClientGate?,
  policyFetch: ((BackendEnvironment, (Result<ProductAnalyticsClientPolicy>) -> Unit) -> Unit)?,
  refreshSchedule: (Runnable, Long) -> Unit,
  refreshCancel: (Runnable) -> Unit,
): ProductAnalyticsReporterDependencies {
  val store = outbox ?: ProductAnalyticsOutboxStore(context, databaseName)
  return ProductAnalyticsReporterDependencies(
    store,
    executor,
    scheduler,
    uploaderNowMs,
    retryDelayMs,
    diagnostic,
    storeClose ?: store::close,
    clientGate,
    policyFetch,
    refreshSchedule,
    refreshCancel,
  )
}
