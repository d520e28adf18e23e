/*
 * Uploads one batch of ready outbox entries per call and writes the outcome back to the store.
 * flushOnce checks that the session belongs to the scope's owner, peeks up to limit ready entries
 * and sends all their items in one request. If authentication fails, it tries one refresh and one
 * resend. On success the server receipts go back to the store; any other exception marks the whole
 * batch as either dead-lettered or due for retry. The result counts the entries sent,
 * acknowledged, dead-lettered and retried, in that order.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchRequest
import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment

internal class AdoptionOutboxUploader(
    private val store: AdoptionOutboxStore,
    private val clientProvider: (BackendEnvironment) -> AgentKeyboardApiClient,
    private val nowMs: () -> Long,
    private val retryDelayMs: (Int) -> Long = { attempt -> AdoptionOutboxStore.defaultRetryDelayMs(attempt) },
    private val refreshAfterUnauthorized: (AdoptionDeliveryScope, AuthSession) -> AuthSession? = { _, _ -> null },
) {
    fun flushOnce(scope: AdoptionDeliveryScope, session: AuthSession, limit: Int = 50): AdoptionFlushResult {
        // A session for another user returns before the store is read, so no entry is peeked or
        // marked.
        if (session.user.id != scope.ownerScopeId) {
            return AdoptionFlushResult(0, 0, 0, 0, AdoptionFlushStatus.ScopeMismatch)
        }
        val batch = store.peekReady(scope, limit, nowMs())
        if (batch.isEmpty()) return AdoptionFlushResult(0, 0, 0, 0, AdoptionFlushStatus.NothingReady)
        return try {
            val client = clientProvider(scope.environment)
            val request = AdoptionBatchRequest(batch.map { it.item })
            val response = try {
                client.reportAdoptionEvents(session, request)
            } catch (error: ApiError.AuthenticationRequired) {
                // A failed refresh surfaces the original authentication error.
                val refreshed = try {
                    refreshAfterUnauthorized(scope, session)
                } catch (rethrow: Exception) {
                    throw error
                }
                // No refreshed session, or one for a different user, is treated as the original
                // authentication failure, so the whole batch goes to the outer catch.
                if (refreshed == null || refreshed.user.id != scope.ownerScopeId) {
                    throw error
                }
                client.reportAdoptionEvents(refreshed, request)
            }
            val applied = store.applyReceipts(batch, response.receipts, nowMs())
            AdoptionFlushResult(
                batch.size,
                applied.acknowledged,
                applied.deadLettered,
                0,
                AdoptionFlushStatus.Completed,
            )
        } catch (error: Exception) {
            // Exceptions from the resend and from applyReceipts also land here.
            val reason = error.stableOutboxReason()
            if (error.isPermanentAdoptionUploadFailure()) {
                store.markDeadLetter(batch, reason, nowMs())
                AdoptionFlushResult(batch.size, 0, batch.size, 0, AdoptionFlushStatus.Completed)
            } else {
                // The retryDelayMs function turns an attempt number into a delay.
                store.markRetry(batch, reason, nowMs(), retryDelayMs)
                AdoptionFlushResult(batch.size, 0, 0, batch.size, AdoptionFlushStatus.Completed)
            }
        }
    }
}
