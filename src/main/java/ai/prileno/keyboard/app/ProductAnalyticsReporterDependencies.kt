/*
 * Bundles everything a product analytics reporter needs as swappable pieces: the outbox store, an
 * executor and scheduler, a clock, a retry-delay function, a failure sink, and a close hook. It
 * also holds an optional client gate and policy fetch, plus hooks to schedule and cancel refresh
 * runnables.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.analytics.AndroidProductAnalyticsClientGate
import ai.prileno.keyboard.app.analytics.ProductAnalyticsOutboxStore
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import java.util.concurrent.ExecutorService

internal data class ProductAnalyticsReporterDependencies(
    val outbox: ProductAnalyticsOutboxStore,
    val executor: ExecutorService,
    val scheduler: (Runnable) -> Unit,
    val uploaderNowMs: () -> Long,
    val retryDelayMs: (Int) -> Long,
    val diagnostic: (ProductAnalyticsReporterFailure) -> Unit,
    val storeClose: () -> Unit,
    val clientGate: AndroidProductAnalyticsClientGate?,
    val policyFetch: ((BackendEnvironment, (Result<ProductAnalyticsClientPolicy>) -> Unit) -> Unit)?,
    val refreshSchedule: (Runnable, Long) -> Unit,
    val refreshCancel: (Runnable) -> Unit,
)
