/*
 * Records an Alipay client payment result in two ways: first synchronously as a local info log,
 * then as an upload to the backend API on an executor. Upload failures are caught and turned into
 * a warning log with the event id, payment id and exception class name. As a result, record does
 * not throw for upload errors and returns before the upload finishes.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.RecordAlipayClientResultRequest

import android.os.Build

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ApiAlipayClientResultRecorder(
    private val apiClient: AgentKeyboardApiClient,
    private val executor: Executor = uploadExecutor,
) : AlipayClientResultRecorder {
    override fun record(
        session: AuthSession,
        paymentId: String,
        diagnostic: AlipayClientResultDiagnostic,
    ) {
        // The SDK level and client version string are passed positionally between named arguments,
        // so they rely on the request constructor's parameter order.
        val request = RecordAlipayClientResultRequest(
            eventId = diagnostic.eventId,
            resultStatus = diagnostic.resultStatus,
            memoCategory = diagnostic.memoCategory,
            memoSha256 = diagnostic.memoSha256,
            resultPresent = diagnostic.resultPresent,
            Build.VERSION.SDK_INT,
            "15.8.42",
            occurredAt = diagnostic.occurredAt,
        )
        // The local log comes first, so the result stays in diagnostics even if the later upload
        // fails.
        recordLocally(paymentId, diagnostic)
        executor.execute {
            runCatching {
                apiClient.recordAlipayClientResult(session, paymentId, request)
            }.onFailure { error ->
                AndroidDiagnosticLogger.warning(
                    AndroidDiagnosticProcessRole.App,
                    "billing",
                    "alipay_client_result_upload_failed",
                    metadata = mapOf(
                        "event_id" to AndroidDiagnosticValue.Text(diagnostic.eventId),
                        "payment_id" to AndroidDiagnosticValue.Text(paymentId),
                        "error_type" to AndroidDiagnosticValue.Text(error::class.java.simpleName),
                    ),
                )
            }
        }
    }

    private fun recordLocally(
        paymentId: String,
        diagnostic: AlipayClientResultDiagnostic,
    ) {
        // A blank result status is logged as the text missing, and memo_sha256 is added only when
        // a hash is present.
        val fields = linkedMapOf<String, AndroidDiagnosticValue>(
            "event_id" to AndroidDiagnosticValue.Text(diagnostic.eventId),
            "payment_id" to AndroidDiagnosticValue.Text(paymentId),
            "result_status" to AndroidDiagnosticValue.Text(
                diagnostic.resultStatus.ifEmpty { "missing" },
            ),
            "memo_category" to AndroidDiagnosticValue.Text(diagnostic.memoCategory),
            "result_present" to AndroidDiagnosticValue.Flag(diagnostic.resultPresent),
        )
        diagnostic.memoSha256?.let {
            fields["memo_sha256"] = AndroidDiagnosticValue.Text(it)
        }
        AndroidDiagnosticLogger.info(
            AndroidDiagnosticProcessRole.App,
            "billing",
            "alipay_client_result",
            metadata = fields,
        )
    }

    private companion object {
        /**
         * Shared by every instance that keeps the default executor: one daemon thread runs uploads
         * one at a time in submission order and does not keep the process alive.
         */
        val uploadExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "alipay-result-upload").apply {
                isDaemon = true
            }
        }
    }
}
