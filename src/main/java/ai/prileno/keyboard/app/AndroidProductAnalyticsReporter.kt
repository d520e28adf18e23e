package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.analytics.AndroidProductAnalyticsClientGate
import ai.prileno.keyboard.app.analytics.ProductAnalyticsOutboxStore
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy
import android.content.Context
import java.util.concurrent.ExecutorService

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
  clientGate: AndroidProductAnalyticsClientGate,
  policyFetch: (BackendEnvironment, (Result<ProductAnalyticsClientPolicy>) -> Unit) -> Unit,
  refreshSchedule: (Runnable, Long) -> Unit,
  refreshCancel: (Runnable) -> Unit,
): ProductAnalyticsReporterDependencies {
  // A store is opened here only when none is injected. The default storeClose closes whichever
  // store is used, injected or not.
  val store = outbox ?: ProductAnalyticsOutboxStore(context, databaseName)
  // The arguments are positional and must follow the constructor order. scheduler and
  // refreshCancel share a type, so swapping them would still compile.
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
