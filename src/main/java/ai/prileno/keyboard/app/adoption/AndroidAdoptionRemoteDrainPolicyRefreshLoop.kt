/*
 * Keeps the drain policy for the current backend environment fresh and reports it through
 * onDrainEnabled or onDrainDisabled. ensureFresh is the single decision point: it schedules the
 * shared timer until the stored policy nears expiry, allows at most one fetch in flight, and waits
 * out a per-environment backoff. complete and handleFailure persist or fall back to the cached
 * state, then call ensureFresh again. The timer only runs while the window is visible, and close
 * stops all further work.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy

class AndroidAdoptionRemoteDrainPolicyRefreshLoop(
    private val policy: AndroidAdoptionRemoteDrainPolicy,
    private val currentEnvironment: () -> BackendEnvironment,
    private val nowMs: () -> Long,
    private val submitFetch: (
        BackendEnvironment,
        (Result<ProductAnalyticsClientPolicy>) -> Unit,
    ) -> Boolean,
    private val schedule: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val onDrainEnabled: () -> Unit,
    private val onDrainDisabled: () -> Unit,
    private val refreshAheadMs: Long = DEFAULT_REFRESH_AHEAD_MS,
    private val retryBackoffMs: Long = DEFAULT_RETRY_BACKOFF_MS,
) {
    /**
     * A single Runnable instance lets cancel(refreshTimer) remove any pending run before a new one
     * is scheduled.
     */
    private val refreshTimer = Runnable { ensureFresh(force = false) }
    private var visible = false
    private var closed = false
    private var inFlightEnvironment: BackendEnvironment? = null
    private var retryEnvironment: BackendEnvironment? = null
    private var retryNotBeforeMs = 0L

    init {
        require(refreshAheadMs >= 0L)
        require(retryBackoffMs > 0L)
    }

    fun start() {
        if (closed) return
        // force only skips the expiry check; an in-flight fetch or an unexpired backoff still
        // prevents a new fetch.
        ensureFresh(force = true)
    }

    fun onWindowShown() {
        if (closed) return
        visible = true
        val environment = currentEnvironment()
        // When a fetch for this environment is already in flight, its completion will notify, so
        // the cached report is skipped.
        if (inFlightEnvironment != environment) {
            notifyCachedState(environment)
        }
        ensureFresh(force = false)
    }

    fun onWindowHidden() {
        visible = false
        cancel(refreshTimer)
    }

    fun close() {
        closed = true
        visible = false
        cancel(refreshTimer)
    }

    private fun ensureFresh(force: Boolean) {
        cancel(refreshTimer)
        if (closed) return
        val environment = currentEnvironment()
        // The backoff belongs to one environment; switching environments resets it so the new one
        // can fetch immediately.
        if (retryEnvironment != environment) {
            retryEnvironment = environment
            retryNotBeforeMs = 0L
        }
        if (!force) {
            val millisUntilRefresh = policy.millisUntilRefresh(environment.name, refreshAheadMs)
            if (millisUntilRefresh > 0L) {
                if (visible) {
                    schedule(refreshTimer, millisUntilRefresh)
                }
                return
            }
        }
        if (inFlightEnvironment != null) return
        // Example: with a 30000 ms backoff set 10000 ms ago, the delay is 20000 and the timer
        // retries then.
        val retryDelayMs = retryNotBeforeMs - nowMs()
        if (retryDelayMs > 0L) {
            if (visible) {
                schedule(refreshTimer, retryDelayMs)
            }
            return
        }
        inFlightEnvironment = environment
        val accepted = submitFetch(environment) { result ->
            complete(environment, result)
        }
        // The second check matters when submitFetch runs the callback before returning, because
        // complete has then already cleared the state.
        if (!accepted && inFlightEnvironment == environment) {
            inFlightEnvironment = null
            handleFailure(environment)
        }
    }

    private fun complete(
        environment: BackendEnvironment,
        result: Result<ProductAnalyticsClientPolicy>,
    ) {
        if (inFlightEnvironment != environment) return
        inFlightEnvironment = null
        // In-flight is cleared before the closed check, so a result arriving after close is
        // dropped without being persisted.
        if (closed) return
        val update = result.getOrNull()?.let { policy.update(environment.name, it) }
        if (update == null || update == AndroidAdoptionRemoteDrainPolicyUpdate.InvalidPolicy) {
            handleFailure(environment)
            return
        }
        retryEnvironment = environment
        // Success also arms the backoff. Otherwise, with an expiry 10000 ms away and
        // refreshAheadMs 60000, millisUntilRefresh would return 0 and a new fetch would start at
        // once.
        retryNotBeforeMs = deadlineAfter(retryBackoffMs)
        // The result is stored for the old environment, but the listeners are not notified for it.
        if (environment != currentEnvironment()) {
            if (visible) ensureFresh(force = false)
            return
        }
        when (update) {
            AndroidAdoptionRemoteDrainPolicyUpdate.DrainEnabled -> onDrainEnabled()
            AndroidAdoptionRemoteDrainPolicyUpdate.DrainDisabled -> onDrainDisabled()
            AndroidAdoptionRemoteDrainPolicyUpdate.InvalidPolicy -> error("handled above")
        }
        if (visible) ensureFresh(force = false)
    }

    private fun handleFailure(environment: BackendEnvironment) {
        retryEnvironment = environment
        retryNotBeforeMs = deadlineAfter(retryBackoffMs)
        if (environment != currentEnvironment()) {
            if (visible) ensureFresh(force = false)
            return
        }
        // On failure, listeners get the stored state, which stays enabled until the previously
        // stored expiry passes.
        notifyCachedState(environment)
        if (visible) {
            ensureFresh(force = false)
        }
    }

    private fun notifyCachedState(environment: BackendEnvironment) {
        if (policy.isEnabled(environment.name)) onDrainEnabled() else onDrainDisabled()
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    private fun deadlineAfter(delayMs: Long): Long =
        runCatching { Math.addExact(nowMs(), delayMs) }.getOrDefault(Long.MAX_VALUE)

    private companion object {
        // Refreshes start a minute before expiry; a retry waits thirty seconds.
        const val DEFAULT_REFRESH_AHEAD_MS = 60_000L
        const val DEFAULT_RETRY_BACKOFF_MS = 30_000L
    }
}
