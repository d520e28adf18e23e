/*
 * Runs at most one background upload per image id. start reserves an ActiveUpload in the active
 * map, then the worker thread creates an asset, uploads the local file and completes the asset,
 * retrying each authenticated call once after a session refresh. Cancellation is cooperative:
 * cancel sets a flag that checkActive tests between steps. Every outcome is posted to the main
 * handler as Stored, Cancelled or Failed. The active map is shared by callers and the worker, and
 * an entry is removed only by the run that put it there.
 */
package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.CreateHelpReplyAssetRequest

import android.os.Handler

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class HelpReplyImageUploadCoordinator(
    private val worker: ExecutorService,
    private val mainHandler: Handler,
    private val transport: HelpReplyImageAssetTransport,
    private val sessionProvider: () -> AuthSession?,
    private val sessionRefresher: (AuthSession) -> AuthSession? = { null },
    private val clientSessionIdProvider: () -> String = { "android-help-reply-${UUID.randomUUID()}" },
) {
    // Record for one run. The cancelled flag is shared between callers of cancel and the worker,
    // and the record's identity lets removal target only this run.
    private data class ActiveUpload(
        val requestId: String,
        val imageId: String,
        val cancelled: AtomicBoolean,
    )

    // Keyed by image id, which limits each image to one active upload.
    private val active = ConcurrentHashMap<String, ActiveUpload>()

    // Returns the new request id. It returns null when the payload has no non-blank local path, an
    // upload for the image is already active, or the worker refuses the task.
    fun start(
        image: HelpReplySelectedImage,
        onResult: (HelpReplyImageUploadResult) -> Unit,
    ): String? {
        val localFilePath = image.payload.localFilePath
            ?.takeIf { it.isNotBlank() }
            ?: return null
        if (active.containsKey(image.payload.id)) return null
        val requestId = UUID.randomUUID().toString()
        val upload = ActiveUpload(
            requestId = requestId,
            imageId = image.payload.id,
            cancelled = AtomicBoolean(false),
        )
        /**
         * The containsKey check above is only an early exit. putIfAbsent settles the race when two
         * starts for the same image overlap.
         */
        if (active.putIfAbsent(image.payload.id, upload) != null) return null
        val task = Runnable {
            var stored = false
            try {
                checkActive(upload)
                val initialSession = sessionProvider() ?: throw HelpReplyImageUploadException("AUTH_REQUIRED", retryable = true)
                var session = initialSession
                var refreshed = false

                // Retries the call once with a refreshed session when authentication is rejected.
                fun <T> authorized(call: (AuthSession) -> T): T = try {
                    call(session)
                } catch (error: ApiError.AuthenticationRequired) {
                    // A second rejection after a refresh is rethrown, so each call makes at most
                    // two attempts.
                    if (refreshed) throw error
                    checkActive(upload)
                    // A null refresh result rethrows the original authentication error instead of
                    // retrying.
                    session = sessionRefresher(session) ?: throw error
                    refreshed = true
                    checkActive(upload)
                    call(session)
                }

                val file = File(localFilePath)
                // A missing or empty file is reported as not retryable, since retrying cannot
                // bring the bytes back.
                if (!file.isFile || file.length() <= 0L) {
                    throw HelpReplyImageUploadException("LOCAL_IMAGE_MISSING", retryable = false)
                }
                val clientSessionId = clientSessionIdProvider()
                // Both idempotency keys embed the request id. A repeated call within this run
                // therefore reuses its key, while a new start gets fresh keys.
                val asset = authorized { currentSession ->
                    transport.createAsset(
                        currentSession,
                        CreateHelpReplyAssetRequest(
                            idempotencyKey = "help_reply_asset_$requestId",
                            clientSessionId = clientSessionId,
                            contentType = image.payload.contentType,
                            sourceContentType = image.payload.sourceContentType,
                            byteSize = image.payload.byteSize,
                            declaredWidth = image.payload.width,
                            declaredHeight = image.payload.height,
                        ),
                    )
                }
                checkActive(upload)
                // This call is not wrapped in authorized, so an authentication rejection here goes
                // straight to the catch blocks.
                transport.uploadAsset(
                    upload = asset,
                    file = file,
                    contentType = image.payload.contentType,
                )
                checkActive(upload)
                val completed = authorized { currentSession ->
                    transport.completeAsset(
                        session = currentSession,
                        assetId = asset.assetId,
                        idempotencyKey = "help_reply_asset_complete_$requestId",
                    )
                }
                // The server must report status stored, in any letter case, for the same asset id.
                // Anything else is treated as a retryable failure.
                if (!completed.status.equals("stored", ignoreCase = true) || completed.assetId != asset.assetId) {
                    throw HelpReplyImageUploadException("HELP_REPLY_ASSET_NOT_STORED", retryable = true)
                }
                stored = true
                // If a cancel arrives after the asset is stored, the result is still Cancelled.
                // The local file is deleted either way, because stored is already true.
                val result = if (upload.cancelled.get()) {
                    HelpReplyImageUploadResult.Cancelled(image.payload.id, requestId)
                } else {
                    HelpReplyImageUploadResult.Stored(
                        imageId = image.payload.id,
                        requestId = requestId,
                        assetId = completed.assetId,
                        releasedLocalFilePaths = listOf(localFilePath),
                    )
                }
                postResult(result, onResult)
            } catch (_: UploadCancelledException) {
                postResult(HelpReplyImageUploadResult.Cancelled(image.payload.id, requestId), onResult)
            } catch (error: HelpReplyImageUploadException) {
                val result = if (upload.cancelled.get()) {
                    HelpReplyImageUploadResult.Cancelled(image.payload.id, requestId)
                } else {
                    HelpReplyImageUploadResult.Failed(image.payload.id, requestId, error.code, error.retryable)
                }
                postResult(result, onResult)
            } catch (_: Throwable) {
                // Any other error becomes a generic retryable failure, unless the run was
                // cancelled.
                val result = if (upload.cancelled.get()) {
                    HelpReplyImageUploadResult.Cancelled(image.payload.id, requestId)
                } else {
                    HelpReplyImageUploadResult.Failed(image.payload.id, requestId, "HELP_REPLY_ASSET_UPLOAD_FAILED", retryable = true)
                }
                postResult(result, onResult)
            } finally {
                // The local file is kept after a failure so the upload can be retried.
                if (stored || upload.cancelled.get()) {
                    // After a cancel the local copy is dropped too, so this path cannot be used
                    // for a later upload of the same image.
                    File(localFilePath).delete()
                }
                // The two-argument remove deletes the entry only while it still holds this run's
                // record.
                active.remove(image.payload.id, upload)
            }
        }
        /**
         * If submission throws, the reserved entry is released so a later start for the image can
         * proceed.
         */
        runCatching { worker.submit(task) }.getOrElse {
            active.remove(image.payload.id, upload)
            return null
        }
        return requestId
    }

    fun cancel(imageId: String) {
        // This only sets the flag. The worker notices it at its next checkActive or when picking
        // its result, and a transport call already in progress is not interrupted by it.
        active[imageId]?.cancelled?.set(true)
    }

    fun cancelAll() {
        // Works from a snapshot of the keys, so uploads started after the snapshot are not
        // cancelled.
        active.keys.toList().forEach(::cancel)
    }

    private fun checkActive(upload: ActiveUpload) {
        // An interrupted worker thread, for example after the executor's shutdownNow, is treated
        // the same as a cancel.
        if (upload.cancelled.get() || Thread.currentThread().isInterrupted) throw UploadCancelledException()
    }

    private fun postResult(
        result: HelpReplyImageUploadResult,
        onResult: (HelpReplyImageUploadResult) -> Unit,
    ) {
        // Results are delivered on the handler's thread, never on the worker.
        mainHandler.post { onResult(result) }
    }
}
