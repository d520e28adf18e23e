package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.BackendEnvironment

/**
 * Only FreshEnabled permits sending; MissingOrExpired stays separate from FreshDisabled so callers
 * can distinguish an absent policy from a refusal.
 */
sealed interface ProductAnalyticsGateDecision {
    /** A fresh policy currently allows analytics for [environment]. */
    data class FreshEnabled(
        val environment: BackendEnvironment,
        val generation: Long,
        val expiresAtMs: Long,
    ) : ProductAnalyticsGateDecision

    /** A fresh policy disabled analytics. */
    data object FreshDisabled : ProductAnalyticsGateDecision

    /** No fresh policy is available, or the last one has expired. */
    data object MissingOrExpired : ProductAnalyticsGateDecision
}
