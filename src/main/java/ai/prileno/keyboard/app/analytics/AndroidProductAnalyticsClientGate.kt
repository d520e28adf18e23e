/*
 * A refresh is bracketed per environment: beginRefresh returns a generation number that
 * completeRefresh or failRefresh take back. completeRefresh also receives the fetched policy and
 * returns the resulting decision. decision reads the current state and clear drops it.
 */
package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy

/**
 * Generationed gate deciding, per backend environment, whether product analytics may be sent.
 */
interface AndroidProductAnalyticsClientGate {
    fun decision(environment: BackendEnvironment): ProductAnalyticsGateDecision

    fun clear(environment: BackendEnvironment)

    fun beginRefresh(environment: BackendEnvironment): Long

    fun completeRefresh(
        environment: BackendEnvironment,
        generation: Long,
        policy: ProductAnalyticsClientPolicy,
    ): ProductAnalyticsGateDecision

    fun failRefresh(environment: BackendEnvironment, generation: Long)
}
