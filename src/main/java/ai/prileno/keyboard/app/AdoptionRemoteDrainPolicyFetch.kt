package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsClientPolicy

/**
 * Fetches the product-analytics client policy for a specific
 * `environment` on the adoption worker, posting the outcome to the main
 * thread via `completion`. A test fetcher, when set, is consulted first.
 *
 * Boolean result: `false` = the worker could not be scheduled, so the
 * completion will not be posted; `true` = the completion will be posted by
 * the background worker (even a fetch `failure` resolves it).
 */
internal class AdoptionRemoteDrainPolicyFetch(
    private val service: AgentKeyboardImeService,
) : (
    BackendEnvironment,
    (Result<ProductAnalyticsClientPolicy>) -> Unit,
) -> Boolean {
    override fun invoke(
        environment: BackendEnvironment,
        completion: (Result<ProductAnalyticsClientPolicy>) -> Unit,
    ): Boolean =
        runCatching {
            service.adoptionWorker.execute {
                // Exceptions from the fixture or the real client become a failed Result instead of
                // escaping the worker.
                val outcome = runCatching {
                    // Read on the worker when the fetch runs, so a fixture set after scheduling
                    // still applies.
                    val fixture = service.adoptionPolicyFetcherForTest
                    if (fixture != null) {
                        // A null policy from the test fetcher falls back to the real client.
                        fixture(environment).getOrThrow()
                            ?: service.apiClient(environment).productAnalyticsClientPolicy()
                    } else {
                        service.apiClient(environment).productAnalyticsClientPolicy()
                    }
                }
                // Completion runs on the main thread whatever the outcome.
                service.mainHandler.post { completion(outcome) }
            }
        }.isSuccess
}
