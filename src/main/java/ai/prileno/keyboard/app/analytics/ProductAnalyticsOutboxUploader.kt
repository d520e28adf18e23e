/*
 * Sends one batch of ready analytics events for the signed-in user and environment, and records
 * the outcome in the outbox store. The batch goes through the injected submitter if there is one,
 * otherwise through the API client built for that environment. On success, the server's receipts
 * decide which events are acknowledged or dead-lettered. A thrown failure is turned into a short
 * failure string, and the whole batch is either dead-lettered or scheduled for retry. The store,
 * the clock and the retry delay are all injected, so each flush is one peek followed by one store
 * update.
 */
package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsBatchRequest
import ai.prileno.keyboard.core.ProductAnalyticsBatchResponse
import ai.prileno.keyboard.core.ProductAnalyticsEventReceipt

class ProductAnalyticsOutboxUploader(
    private val store: ProductAnalyticsOutboxStore,
    private val clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
    private val nowMs: () -> Long,
    private val retryDelayMs: (Int) -> Long = { ProductAnalyticsOutboxStore.defaultRetryDelayMs(it) },
    private val submit: ((AuthSession, ProductAnalyticsBatchRequest) -> Unit)? = null,
) {
    // Handles at most limit entries per call, so later entries wait for another call.
    fun flushOnce(
        session: AuthSession,
        environment: BackendEnvironment,
        limit: Int = 50,
    ): ProductAnalyticsOutboxFlushResult {
        // The clock is read here and again at each store update, so the two recorded times can
        // differ.
        val entries = store.peekReady(
            environment = environment,
            userId = session.user.id,
            limit = limit,
            nowMs = nowMs(),
        )
        if (entries.isEmpty()) {
            // An empty queue returns all-zero counts without building a client or calling the
            // submitter.
            return ProductAnalyticsOutboxFlushResult(0, 0, 0, 0)
        }

        try {
            val request = ProductAnalyticsBatchRequest(entries.map { it.event })
            // A custom submitter has no response, so every event is treated as accepted.
            val response = submit?.let {
                it(session, request)
                ProductAnalyticsBatchResponse(
                    receipts = entries.mapIndexed { index, entry ->
                        ProductAnalyticsEventReceipt(
                            index = index,
                            eventId = entry.eventId,
                            status = "accepted",
                            code = null,
                        )
                    },
                )
            } ?: clientProvider(environment).reportProductAnalyticsEvents(session, request)
            // If applyReceipts throws, the catch below still runs, and these same entries are then
            // marked for retry or dead-lettered.
            val result = store.applyReceipts(entries, response.receipts, nowMs())
            return ProductAnalyticsOutboxFlushResult(
                attempted = entries.size,
                acknowledged = result.acknowledged,
                deadLettered = result.deadLettered,
                retryScheduled = 0,
            )
        } catch (exception: Exception) {
            // For example, a Server error with status 503 gives "http_503", and one with a null
            // status gives "http_unknown".
            val failureClass = when (exception) {
                is ApiError.AuthenticationRequired -> "authentication_required"
                is ApiError.UpgradeRequired -> "upgrade_required"
                is ApiError.Transport -> "transport"
                is ApiError.BadResponse -> "bad_response"
                is ApiError.Server -> "http_${exception.statusCode ?: "unknown"}"
                else -> "unexpected_failure"
            }
            // Non-retryable 4xx errors, except timeout and rate limiting, are given up on.
            val deadLetter = exception is ApiError.Server &&
                    exception.retryable != true &&
                    (exception.statusCode ?: 0) in 400..499 &&
                    exception.statusCode !in setOf(408, 429)
            // For example, a Server error with status 404 and retryable false or null dead-letters
            // the batch, while 429, 500 or retryable true falls through to a retry. A null status
            // becomes 0, so it never dead-letters.
            if (deadLetter) {
                store.markDeadLetter(entries, failureClass, nowMs())
                return ProductAnalyticsOutboxFlushResult(
                    attempted = entries.size,
                    acknowledged = 0,
                    deadLettered = entries.size,
                    retryScheduled = 0,
                )
            }
            // Every other failure lands here, including transport, authentication and upgrade
            // errors, and the whole batch gets a retry time from retryDelayMs.
            store.markRetry(entries, failureClass, nowMs(), retryDelayMs)
            return ProductAnalyticsOutboxFlushResult(
                attempted = entries.size,
                acknowledged = 0,
                deadLettered = 0,
                retryScheduled = entries.size,
            )
        }
    }
}
