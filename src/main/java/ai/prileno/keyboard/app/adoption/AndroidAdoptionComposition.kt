/*
 * Builds an adoption runtime on top of a durable outbox store, a session authority and an optional
 * capture lane, then exposes three reporters, health reads and retirement. Both public factories
 * pass everything to createInternal. It captures the authority once from the initial session and
 * wires the runtime with callbacks. Those callbacks re-check the session, persist envelopes
 * through the store and load opening-resume or live-content state, all keyed to the authority's
 * delivery scope. When a lane is given and opens an owner, reporters queue through that lane and
 * retirement goes through the owner. Otherwise reporters dispatch immediately and retirement
 * abandons attribution directly.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.AndroidScopedAuthSession
import ai.prileno.keyboard.app.surface.AdoptionLiveContentIdentity
import ai.prileno.keyboard.app.surface.AdoptionObservationArmReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.ImeAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionOriginClient
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.BackendEnvironment

/**
 * The private constructor means instances come only from the factories below. In practice
 * runtimeOwner is non-null exactly when a capture lane was supplied and opened an owner.
 */
internal class AndroidAdoptionComposition private constructor(
    val runtime: AndroidAdoptionRuntime,
    val helpReporter: AdoptionCaptureDispatcher<HelpReplyAdoptionReporter>,
    val openingReporter: AdoptionCaptureDispatcher<OpeningAdoptionReporter>,
    val sendReporter: AdoptionCaptureDispatcher<ImeAdoptionReporter>,
    private val runtimeOwner: AdoptionCaptureRuntimeOwner?,
    private val health: AdoptionHealthMonitor,
    private val healthScope: AdoptionDeliveryScope,
) {
    /**
     * Retirement prefers the lane owner, which was built with abandonAttribution as its on-lane
     * action. When runtimeOwner is null, the runtime abandons attribution on the calling thread
     * instead.
     */
    fun retire() {
        runtimeOwner?.retire() ?: runtime.abandonAttribution()
    }

    /**
     * Reads health for the delivery scope fixed at creation, so a later session or environment
     * change does not alter which scope this reports.
     */
    fun healthSnapshot(): AdoptionHealthSnapshot = health.snapshot(healthScope)

    companion object {
        // Production entry point that forwards every argument unchanged. Uptime defaults to the
        // wall clock, retry delays to the store default, and both live-content callbacks to
        // no-ops.
        fun create(
            store: AdoptionOutboxStore,
            environment: BackendEnvironment,
            initialScopedSession: AndroidScopedAuthSession,
            currentEnvironment: () -> BackendEnvironment,
            currentScopedSession: () -> AndroidScopedAuthSession?,
            directSendSupported: () -> Boolean,
            originClient: () -> AdoptionOriginClient,
            fingerprint: (String, String) -> String,
            scheduleAfter: (delayMs: Long, runnable: () -> Unit) -> Unit,
            publishSchedulePermit: (AdoptionDrainScheduleSnapshot) -> Unit,
            publishRetentionPermit: (AdoptionRetentionScheduleSnapshot) -> Unit,
            clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
            nowMs: () -> Long,
            captureLane: AdoptionCaptureLane,
            observedActionProducerCapable: Boolean,
            nowUptimeMs: () -> Long = nowMs,
            retryDelayMs: (Int) -> Long = { attempt -> AdoptionOutboxStore.defaultRetryDelayMs(attempt) },
            onLiveContentAvailable: (
                AdoptionLiveContentIdentity,
                String,
                AdoptionObservationArmReason,
            ) -> Unit = { _, _, _ -> },
            onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit = {},
        ): AndroidAdoptionComposition = createInternal(
            store = store,
            environment = environment,
            initialScopedSession = initialScopedSession,
            currentEnvironment = currentEnvironment,
            currentScopedSession = currentScopedSession,
            directSendSupported = directSendSupported,
            originClient = originClient,
            fingerprint = fingerprint,
            scheduleAfter = scheduleAfter,
            publishSchedulePermit = publishSchedulePermit,
            publishRetentionPermit = publishRetentionPermit,
            clientProvider = clientProvider,
            nowMs = nowMs,
            captureLane = captureLane,
            observedActionProducerCapable = observedActionProducerCapable,
            nowUptimeMs = nowUptimeMs,
            retryDelayMs = retryDelayMs,
            onLiveContentAvailable = onLiveContentAvailable,
            onLiveContentRetired = onLiveContentRetired,
        )

        /**
         * Builds a composition without a capture lane, so every reporter dispatches immediately
         * and uptime follows [nowMs].
         */
        internal fun createForTestWithoutCaptureLane(
            store: AdoptionOutboxStore,
            environment: BackendEnvironment,
            initialScopedSession: AndroidScopedAuthSession,
            currentEnvironment: () -> BackendEnvironment,
            currentScopedSession: () -> AndroidScopedAuthSession?,
            directSendSupported: () -> Boolean,
            originClient: () -> AdoptionOriginClient,
            fingerprint: (String, String) -> String,
            scheduleAfter: (delayMs: Long, runnable: () -> Unit) -> Unit,
            publishSchedulePermit: (AdoptionDrainScheduleSnapshot) -> Unit,
            publishRetentionPermit: (AdoptionRetentionScheduleSnapshot) -> Unit = {},
            clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
            nowMs: () -> Long,
            observedActionProducerCapable: Boolean = false,
            retryDelayMs: (Int) -> Long = { attempt -> AdoptionOutboxStore.defaultRetryDelayMs(attempt) },
            onLiveContentAvailable: (
                AdoptionLiveContentIdentity,
                String,
                AdoptionObservationArmReason,
            ) -> Unit = { _, _, _ -> },
            onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit = {},
        ): AndroidAdoptionComposition = createInternal(
            store = store,
            environment = environment,
            initialScopedSession = initialScopedSession,
            currentEnvironment = currentEnvironment,
            currentScopedSession = currentScopedSession,
            directSendSupported = directSendSupported,
            originClient = originClient,
            fingerprint = fingerprint,
            scheduleAfter = scheduleAfter,
            publishSchedulePermit = publishSchedulePermit,
            publishRetentionPermit = publishRetentionPermit,
            clientProvider = clientProvider,
            nowMs = nowMs,
            captureLane = null,
            observedActionProducerCapable = observedActionProducerCapable,
            nowUptimeMs = nowMs,
            retryDelayMs = retryDelayMs,
            onLiveContentAvailable = onLiveContentAvailable,
            onLiveContentRetired = onLiveContentRetired,
        )

        // Shared construction path for both factories. A null captureLane here selects immediate
        // dispatch and no runtime owner.
        private fun createInternal(
            store: AdoptionOutboxStore,
            environment: BackendEnvironment,
            initialScopedSession: AndroidScopedAuthSession,
            currentEnvironment: () -> BackendEnvironment,
            currentScopedSession: () -> AndroidScopedAuthSession?,
            directSendSupported: () -> Boolean,
            originClient: () -> AdoptionOriginClient,
            fingerprint: (String, String) -> String,
            scheduleAfter: (delayMs: Long, runnable: () -> Unit) -> Unit,
            publishSchedulePermit: (AdoptionDrainScheduleSnapshot) -> Unit,
            publishRetentionPermit: (AdoptionRetentionScheduleSnapshot) -> Unit,
            clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
            nowMs: () -> Long,
            captureLane: AdoptionCaptureLane?,
            observedActionProducerCapable: Boolean,
            nowUptimeMs: () -> Long,
            retryDelayMs: (Int) -> Long,
            onLiveContentAvailable: (
                AdoptionLiveContentIdentity,
                String,
                AdoptionObservationArmReason,
            ) -> Unit,
            onLiveContentRetired: (AdoptionLiveContentIdentity) -> Unit,
        ): AndroidAdoptionComposition {
            // If no authority can be captured from the starting environment and session, this
            // throws IllegalArgumentException before any runtime, owner or dispatcher exists.
            val authority = requireNotNull(
                AndroidAdoptionSessionAuthority.capture(environment, initialScopedSession),
            ) { "valid Adoption session authority is required" }
            // The monitor belongs to the store, so health written by the callbacks below and
            // health read through healthSnapshot share one state.
            val monitor = store.healthMonitor
            // Each authentication check re-proves the authority against the current environment
            // and session, and a non-null result admits the capture. The opening-resume
            // fingerprint always uses the initial session's scope ID with a fixed label, so it
            // stays constant for this composition's lifetime. Plain appends pass None as the
            // opening-resume mutation, while the opening-resume and live-content callbacks pass
            // their own mutation.
            val runtime = AndroidAdoptionRuntime(
                hasAuthenticatedSubject = {
                    val currentSession = currentScopedSession()
                    val admitted = authority.reproveActiveCapture(
                        environment = currentEnvironment(),
                        scopedSession = currentSession,
                    ) != null
                    if (!admitted && currentSession == null) {
                        // This health record is written only when re-proof fails and there is no
                        // current session at all. A session that exists but fails re-proof returns
                        // false without recording anything.
                        monitor.captureNotEnqueued(
                            authority.deliveryScope,
                            AdoptionHealthReason.AuthenticationMissing,
                            store.pendingCount(authority.deliveryScope),
                        )
                    }
                    admitted
                },
                directSendSupported = directSendSupported,
                originClient = originClient,
                appendDurably = { items ->
                    runCatchingToHealth(store, authority, monitor, nowMs, publishSchedulePermit, publishRetentionPermit, items, AdoptionOpeningResumeMutation.None)
                },
                fingerprint = fingerprint,
                scheduleAfter = scheduleAfter,
                nowMs = nowMs,
                recordContextGap = { taskType, stage, reason ->
                    store.recordUnscopedGap(taskType, stage, reason, nowMs())
                },
                persistOpeningResume = { items, mutation ->
                    runCatchingToHealth(
                        store = store,
                        authority = authority,
                        monitor = monitor,
                        nowMs = nowMs,
                        publishSchedulePermit = publishSchedulePermit,
                        publishRetentionPermit = publishRetentionPermit,
                        items = items,
                        openingResumeMutation = mutation,
                    )
                },
                loadOpeningResume = { reference ->
                    store.loadOpeningResume(
                        scope = authority.deliveryScope,
                        reference = reference,
                        nowMs = nowMs(),
                    )
                },
                openingResumeAuthSessionFingerprint = {
                    fingerprint("opening-resume-auth", initialScopedSession.authSessionScopeID)
                },
                assertCaptureLane = {
                    captureLane?.checkExecutingOnLane()
                },
                persistLiveContent = { items, mutation ->
                    runCatchingLiveContentToHealth(
                        store = store,
                        authority = authority,
                        monitor = monitor,
                        nowMs = nowMs,
                        publishSchedulePermit = publishSchedulePermit,
                        publishRetentionPermit = publishRetentionPermit,
                        items = items,
                        mutation = mutation,
                    )
                },
                loadLiveContent = { documentFenceFingerprint ->
                    store.loadLiveContent(
                        scope = authority.deliveryScope,
                        documentFenceFingerprint = documentFenceFingerprint,
                        nowMs = nowMs(),
                    )
                },
                onLiveContentAvailable = onLiveContentAvailable,
                onLiveContentRetired = onLiveContentRetired,
                observedActionProducerCapable = observedActionProducerCapable,
            )
            // The lane is opened at most once here, and the resulting owner is shared by the
            // runtime owner and all three dispatchers.
            val ownedCaptureLane = captureLane
            val openedOwner = ownedCaptureLane?.openOwner()
            // Both the lane and an opened owner are needed. If openOwner returns null, the
            // composition behaves exactly like the lane-less path, because dispatcher tests the
            // same two conditions.
            val runtimeOwner = if (ownedCaptureLane != null && openedOwner != null) {
                AdoptionCaptureRuntimeOwner(
                    lane = ownedCaptureLane,
                    owner = openedOwner,
                    abandonOnLane = runtime::abandonAttribution,
                )
            } else {
                null
            }
            // All three dispatchers wrap the same runtime instance, typed as different reporter
            // interfaces. A capture through any of them therefore reaches the same attribution
            // state.
            return AndroidAdoptionComposition(
                runtime = runtime,
                helpReporter = dispatcher(ownedCaptureLane, openedOwner, nowUptimeMs, runtime),
                openingReporter = dispatcher(ownedCaptureLane, openedOwner, nowUptimeMs, runtime),
                sendReporter = dispatcher(ownedCaptureLane, openedOwner, nowUptimeMs, runtime),
                runtimeOwner = runtimeOwner,
                health = monitor,
                healthScope = authority.deliveryScope,
            )
        }

        // Persists a batch and any opening-resume mutation, then updates health and publishes
        // store-issued permits. Any exception is recorded as a storage failure and rethrown to the
        // runtime.
        private fun runCatchingToHealth(
            store: AdoptionOutboxStore,
            authority: AndroidAdoptionSessionAuthority,
            monitor: AdoptionHealthMonitor,
            nowMs: () -> Long,
            publishSchedulePermit: (AdoptionDrainScheduleSnapshot) -> Unit,
            publishRetentionPermit: (AdoptionRetentionScheduleSnapshot) -> Unit,
            items: List<AdoptionBatchItem>,
            openingResumeMutation: AdoptionOpeningResumeMutation,
        ) {
            // Stripping happens before the retry wrapper, so every retried attempt writes the same
            // envelope-only items.
            try {
                // Only the envelope is persisted. The final content is always dropped to null before
                // items reach the store.
                val plainItems = items.map { item ->
                    AdoptionBatchItem(
                        envelope = item.envelope,
                        finalContent = null,
                    )
                }
                // The append and the opening-resume update go to the store as one call per
                // attempt, and its result carries the optional drain and retention permits.
                val result = withAdoptionStorageBusyRetry {
                    store.appendAndUpdateOpeningResume(
                        scope = authority.deliveryScope,
                        items = plainItems,
                        openingResumeMutation = openingResumeMutation,
                        nowMs = nowMs(),
                    )
                }
                // Pending is read after the write for the whole scope, not just this batch. For
                // example, 3 pending reports captured(scope, 3), while 0 reports deliveryIdle.
                val pending = store.pendingCount(authority.deliveryScope)
                if (pending > 0) monitor.captured(authority.deliveryScope, pending)
                else monitor.deliveryIdle(authority.deliveryScope)
                // Publishing failures are swallowed so a successful durable write is not turned
                // into a StorageFailure record and a rethrow. The schedule permit is published
                // before the retention permit, each independently.
                result.schedulePermit?.let { permit ->
                    runCatching { publishSchedulePermit(permit) }
                }
                // A null retention permit means nothing is published and no retention work is
                // requested by this write.
                result.retentionPermit?.let { permit ->
                    runCatching { publishRetentionPermit(permit) }
                }
            } catch (failure: Exception) {
                // This catch also covers failures after the write, such as the pending count or
                // monitor calls, which are recorded as StorageFailure too. The inner runCatching
                // reports 0 if counting fails again, so the original exception still propagates.
                monitor.captureNotEnqueued(
                    authority.deliveryScope,
                    AdoptionHealthReason.StorageFailure,
                    runCatching { store.pendingCount(authority.deliveryScope) }.getOrDefault(0),
                )
                // The failure is rethrown so the runtime's append or persist callback sees it
                // rather than assuming the items were stored.
                throw failure
            }
        }

        // Same flow as runCatchingToHealth but through the live-content store method with a
        // live-content mutation. Health, permit and failure handling are identical, so a change to
        // one path usually belongs in both.
        private fun runCatchingLiveContentToHealth(
            store: AdoptionOutboxStore,
            authority: AndroidAdoptionSessionAuthority,
            monitor: AdoptionHealthMonitor,
            nowMs: () -> Long,
            publishSchedulePermit: (AdoptionDrainScheduleSnapshot) -> Unit,
            publishRetentionPermit: (AdoptionRetentionScheduleSnapshot) -> Unit,
            items: List<AdoptionBatchItem>,
            mutation: AdoptionLiveContentMutation,
        ) {
            // As with opening resume, stripping happens before the retry loop, so each attempt
            // writes identical items.
            try {
                // The final content is stripped here as well. Only envelopes reach live-content
                // storage.
                val plainItems = items.map { item ->
                    AdoptionBatchItem(
                        envelope = item.envelope,
                        finalContent = null,
                    )
                }
                // Each attempt sends the live-content mutation together with the items in a single
                // store call.
                val result = withAdoptionStorageBusyRetry {
                    // The same delivery scope as outbox appends is used, so live-content writes
                    // count toward the pending total read below.
                    store.appendAndUpdateLiveContent(
                        scope = authority.deliveryScope,
                        items = plainItems,
                        mutation = mutation,
                        nowMs = nowMs(),
                    )
                }
                // The pending total is scope-wide, so a live-content write with no new items still
                // re-reports the current backlog.
                val pending = store.pendingCount(authority.deliveryScope)
                // A positive backlog reports captured with its count, and zero marks delivery
                // idle, matching the opening-resume path.
                if (pending > 0) monitor.captured(authority.deliveryScope, pending)
                else monitor.deliveryIdle(authority.deliveryScope)
                // A publishing error is ignored here, exactly as in the opening-resume path.
                result.schedulePermit?.let { permit ->
                    runCatching { publishSchedulePermit(permit) }
                }
                // The retention permit is published only if the store returned one.
                result.retentionPermit?.let { permit ->
                    runCatching { publishRetentionPermit(permit) }
                }
            } catch (failure: Exception) {
                // Live-content storage failures are recorded under the same StorageFailure reason
                // as outbox failures.
                monitor.captureNotEnqueued(
                    authority.deliveryScope,
                    AdoptionHealthReason.StorageFailure,
                    runCatching { store.pendingCount(authority.deliveryScope) }.getOrDefault(0),
                )
                // The exception is rethrown after health is recorded so the runtime's
                // persistLiveContent callback fails.
                throw failure
            }
        }

        // The generic bound lets one runtime be exposed as each reporter subtype. This requires
        // the runtime to be a subtype of every reporter type requested.
        private fun <Reporter : ImeAdoptionReporter> dispatcher(
            lane: AdoptionCaptureLane?,
            owner: AdoptionCaptureOwner?,
            nowUptimeMs: () -> Long,
            reporter: Reporter,
        ): AdoptionCaptureDispatcher<Reporter> {
            // Lane dispatch needs both the lane and its opened owner; missing either one falls
            // back to immediate dispatch.
            return if (lane != null && owner != null) {
                // Lane dispatch carries the uptime clock, which the test factory sets equal to the
                // wall clock.
                LaneAdoptionCaptureDispatcher(reporter, lane, owner, nowUptimeMs)
            } else {
                // Immediate dispatch takes only the reporter, so no lane check or uptime reading
                // applies.
                ImmediateAdoptionCaptureDispatcher(reporter)
            }
        }
    }
}
