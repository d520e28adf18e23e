/*
 * Gates product analytics capture for each backend environment, using a time-limited policy stored
 * in SharedPreferences together with in-memory state. A refresh starts with beginRefresh, which
 * revokes enabled state and returns a new generation. That refresh must end with completeRefresh
 * or failRefresh using the same environment and generation, and only the most recent refresh is
 * honoured. decision re-reads the stored policy on every call and returns FreshEnabled only if
 * that policy is unexpired and enabled, matches the single permit, and the environment is neither
 * revoked nor marked as failed to persist. The fields are plain mutable state with no locking.
 */
package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import android.content.SharedPreferences
import java.time.Instant
import java.util.Locale

class SharedPreferencesAndroidProductAnalyticsClientGate(
    private val preferences: SharedPreferences,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val commit: (SharedPreferences.Editor) -> Boolean = { editor -> editor.commit() },
    private val onPersistenceFailure: () -> Unit = {},
) : AndroidProductAnalyticsClientGate {
    // Only one environment holds the permit at a time, so decision returns MissingOrExpired for
    // any other environment while it is set.
    private data class Permit(
        val environment: BackendEnvironment,
        val generation: Long,
        val expiresAtMs: Long,
    )

    private data class PersistedPolicy(
        val enabled: Boolean,
        val expiresAtMs: Long,
        val generation: Long,
    )

    private data class Refresh(val environment: BackendEnvironment, val generation: Long)

    private var permit: Permit? = null
    private var activeRefresh: Refresh? = null
    private var generationCounter = 0L
    // Starts at Long.MIN_VALUE so that the first clock reading always replaces it.
    private var observedNowMs = Long.MIN_VALUE
    // Filled by revoke and beginRefresh, and emptied only by a successful completeRefresh whose
    // policy is enabled.
    private val revokedEnabledEnvironments = mutableSetOf<BackendEnvironment>()

    // Environments whose last write failed; they stay gated off until a later write succeeds.
    private val persistenceFailedGenerations = mutableMapOf<BackendEnvironment, Long>()

    override fun decision(environment: BackendEnvironment): ProductAnalyticsGateDecision {
        if (environment in persistenceFailedGenerations) {
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        // read returns null if any key is missing, has the wrong type, or holds a generation of
        // zero or less.
        val persisted = environment.read() ?: return ProductAnalyticsGateDecision.MissingOrExpired
        // The comparison is <=, so a policy that expires exactly now already counts as expired.
        if (persisted.expiresAtMs <= observedNow()) {
            environment.revoke()
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        if (!persisted.enabled) {
            return ProductAnalyticsGateDecision.FreshDisabled
        }
        if (environment in revokedEnabledEnvironments) {
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        val current = permit
        if (current != null && current.environment != environment) {
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        // A fresh instance has no permit and an empty revoked set, so an enabled, unexpired stored
        // policy is adopted as the permit here.
        val validPermit = current ?: Permit(
            environment = environment,
            generation = persisted.generation,
            expiresAtMs = persisted.expiresAtMs,
        ).also { permit = it }
        // If the stored generation or expiry no longer matches the permit, the permit is dropped
        // instead of trusted.
        if (validPermit.generation != persisted.generation ||
            validPermit.expiresAtMs != persisted.expiresAtMs
        ) {
            environment.revoke()
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        return ProductAnalyticsGateDecision.FreshEnabled(
            environment = validPermit.environment,
            generation = validPermit.generation,
            expiresAtMs = validPermit.expiresAtMs,
        )
    }

    override fun beginRefresh(environment: BackendEnvironment): Long {
        // Both the previous permit holder and the refreshed environment stay off until
        // completeRefresh succeeds with an enabled policy.
        permit?.let { revokedEnabledEnvironments += it.environment }
        permit = null
        revokedEnabledEnvironments += environment
        val persistedGeneration = environment.read()?.generation ?: 0L
        // Example: a counter of 3 and a stored generation of 7 give 8. addExact throws
        // ArithmeticException rather than wrapping at Long.MAX_VALUE.
        val next = Math.addExact(maxOf(generationCounter, persistedGeneration), 1L)
        generationCounter = next
        activeRefresh = Refresh(environment = environment, generation = next)
        return next
    }

    override fun completeRefresh(
        environment: BackendEnvironment,
        generation: Long,
        policy: ProductAnalyticsClientPolicy,
    ): ProductAnalyticsGateDecision {
        // A stale or unknown refresh writes nothing and reports the current decision.
        if (activeRefresh != Refresh(environment, generation)) {
            return decision(environment)
        }
        activeRefresh = null
        // An expiresAt that is not an ISO-8601 instant that Instant.parse accepts revokes the
        // environment.
        val expiresAtMs = runCatching { Instant.parse(policy.expiresAt).toEpochMilli() }.getOrNull()
            ?: run {
                environment.revoke()
                return ProductAnalyticsGateDecision.MissingOrExpired
            }
        if (expiresAtMs <= observedNow()) {
            environment.revoke()
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        // All three keys go through one editor, so a single commit writes them together.
        val committed = commit(
            preferences.edit()
                .putBoolean(environment.key(ENABLED_SUFFIX), policy.enabled)
                .putLong(environment.key(EXPIRES_AT_SUFFIX), expiresAtMs)
                .putLong(environment.key(GENERATION_SUFFIX), generation),
        )
        // The failure marker keeps decision at MissingOrExpired until a later write succeeds, and
        // exceptions from the callback are swallowed.
        if (!committed) {
            persistenceFailedGenerations[environment] = generation
            environment.revoke()
            runCatching { onPersistenceFailure() }
            return ProductAnalyticsGateDecision.MissingOrExpired
        }
        persistenceFailedGenerations.remove(environment)
        // A disabled policy is still stored, so decision returns FreshDisabled until it expires.
        if (!policy.enabled) {
            environment.revoke()
            return ProductAnalyticsGateDecision.FreshDisabled
        }
        revokedEnabledEnvironments.remove(environment)
        permit = Permit(environment, generation, expiresAtMs)
        return ProductAnalyticsGateDecision.FreshEnabled(environment, generation, expiresAtMs)
    }

    override fun failRefresh(environment: BackendEnvironment, generation: Long) {
        // A mismatched call is ignored. Stored values are left as they are, but revoke keeps the
        // environment from reporting FreshEnabled.
        if (activeRefresh == Refresh(environment, generation)) {
            activeRefresh = null
            environment.revoke()
        }
    }

    override fun clear(environment: BackendEnvironment) {
        val activeGeneration = activeRefresh
            ?.takeIf { it.environment == environment }
            ?.generation
            ?: 0L
        // Example: a counter of 5, an active refresh at 6 and a stored generation of 4 give 6.
        // decision checks only whether the marker is present, not its value.
        val generation = maxOf(
            generationCounter,
            activeGeneration,
            environment.read()?.generation ?: 0L,
        )
        if (activeRefresh?.environment == environment) {
            activeRefresh = null
        }
        environment.revoke()
        val committed = commit(
            preferences.edit()
                .remove(environment.key(ENABLED_SUFFIX))
                .remove(environment.key(EXPIRES_AT_SUFFIX))
                .remove(environment.key(GENERATION_SUFFIX)),
        )
        if (committed) {
            persistenceFailedGenerations.remove(environment)
        } else {
            persistenceFailedGenerations[environment] = generation
            runCatching { onPersistenceFailure() }
        }
    }

    private fun BackendEnvironment.revoke() {
        revokedEnabledEnvironments += this
        if (permit?.environment == this) {
            permit = null
        }
    }

    private fun BackendEnvironment.read(): PersistedPolicy? {
        // A value of the wrong type, such as an Int under the expiry key, fails its cast and makes
        // read return null.
        val values = preferences.all
        val enabled = values[key(ENABLED_SUFFIX)] as? Boolean ?: return null
        val expiresAtMs = values[key(EXPIRES_AT_SUFFIX)] as? Long ?: return null
        val generation = values[key(GENERATION_SUFFIX)] as? Long ?: return null
        if (generation <= 0L) return null
        return PersistedPolicy(enabled = enabled, expiresAtMs = expiresAtMs, generation = generation)
    }

    // Never moves backwards, even if the clock does.
    private fun observedNow(): Long {
        observedNowMs = maxOf(observedNowMs, nowMs())
        return observedNowMs
    }

    // Locale.ROOT keeps the lowercased name the same whatever the device locale is, so keys stay
    // stable.
    private fun BackendEnvironment.key(suffix: String): String =
        "product_analytics.capture.${name.lowercase(Locale.ROOT)}.$suffix"

    private companion object {
        const val ENABLED_SUFFIX = "enabled"
        const val EXPIRES_AT_SUFFIX = "expires_at_ms"
        const val GENERATION_SUFFIX = "generation"
    }
}
