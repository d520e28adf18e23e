/*
 * Imports image URIs for a help reply on a worker thread, applies the prepared payloads to the
 * selection gate on the main handler, then starts an upload for each newly accepted image. Each
 * import is tracked by a claim whose cancelled flag and base revision let a stale or superseded
 * batch be thrown away, with its files deleted, instead of being appended. Upload results return
 * through handleUploadResult, which completes or fails the image in the gate. remove and clear
 * cancel uploads and delete released local files, but keep those still being uploaded.
 */
package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.app.AndroidDiagnosticLogger
import ai.prileno.keyboard.app.AndroidDiagnosticProcessRole
import ai.prileno.keyboard.app.AndroidDiagnosticValue
import android.net.Uri
import android.os.Handler
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class HelpReplyImageSourceController(
    private val worker: ExecutorService,
    private val mainHandler: Handler,
    private val preparer: HelpReplyImagePreparing,
    private val uploader: HelpReplyImageUploadCoordinator,
    private val gate: HelpReplyImageSourceGate,
    private val isActive: () -> Boolean,
    private val onImportResult: (HelpReplyImageImportResult) -> Unit,
) {
    /**
     * Identifies one import batch. baseRevision is the gate's source revision when the batch was
     * launched, and cancelled is set when a newer import or clear supersedes it; the worker thread
     * checks it.
     */
    private data class ImportClaim(
        val requestId: String,
        val baseRevision: Int,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
    )

    /**
     * Volatile because it is written on the caller's thread and read again inside the main-handler
     * callback; null means no import is pending.
     */
    @Volatile
    private var activeImport: ImportClaim? = null

    fun selection(): HelpReplyImageSelectionState = gate.state

    fun isImportInFlight(): Boolean = activeImport != null

    /**
     * Returns the scheduled import's request id, or null when nothing was scheduled: no usable
     * URI, an inactive controller, a full selection, or a rejected task.
     */
    fun importUris(uris: List<String>, origin: HelpReplyImageOrigin): String? {
        // Trimming, dropping blanks and removing duplicates means " a " and "a" count as one URI.
        val normalized = uris.map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        if (normalized.isEmpty() || !isActive()) return null
        // At most three images can be selected at once.
        val remaining = (3 - gate.state.images.size).coerceAtLeast(0)
        // With two images already selected, remaining is 1, so only the first normalized URI is
        // prepared below.
        if (remaining == 0) return null

        // A newer import supersedes any pending one; the old task skips its remaining URIs and its
        // result is later discarded.
        activeImport?.cancelled?.set(true)
        val claim = ImportClaim(
            requestId = UUID.randomUUID().toString(),
            baseRevision = gate.state.sourceRevision,
        )
        activeImport = claim
        val task = Runnable {
            val prepared = mutableListOf<HelpReplyImagePayload>()
            var lastFailure: Throwable? = null
            var failedCount = 0
            // URIs after a cancel are skipped, but the loop still ends and the main-handler step
            // below still runs and releases what was prepared. Image ids use the first eight
            // characters of the request id plus a 1-based index.
            normalized.take(remaining).forEachIndexed { index, raw ->
                if (claim.cancelled.get()) return@forEachIndexed
                // A failure on one URI is counted and logged, and the rest of the batch carries
                // on.
                runCatching {
                    preparer.prepare(
                        uri = Uri.parse(raw),
                        origin = origin,
                        imageId = "help-reply-${claim.requestId.take(8)}-${index + 1}",
                        dedupeKey = raw,
                    ).payload
                }.onSuccess(prepared::add)
                    .onFailure {
                        lastFailure = it
                        failedCount += 1
                        AndroidDiagnosticLogger.warning(
                            role = AndroidDiagnosticProcessRole.Ime,
                            eventName = "prepare_failed",
                            metadata = mapOf(
                                "component" to AndroidDiagnosticValue.Text("help_reply_image"),
                                "index" to AndroidDiagnosticValue.Integer(index.toLong()),
                            ),
                            throwable = it,
                            category = LOG_TAG,
                        )
                    }
            }
            mainHandler.post {
                val current = activeImport === claim
                if (current) activeImport = null
                // The batch is dropped if it is no longer the active claim, was cancelled, the
                // controller went inactive, or the gate's source revision moved since launch. Its
                // files and thumbnails are then deleted.
                if (!current || claim.cancelled.get() || !isActive() || gate.state.sourceRevision != claim.baseRevision) {
                    releasePayloads(prepared, includeThumbnail = true)
                    onImportResult(HelpReplyImageImportResult.Cancelled)
                    return@post
                }
                val mutation = gate.append(prepared)
                val acceptedIds = mutation.state.images.map { it.payload.id }.toSet()
                // Payloads the gate did not keep, such as duplicates or oversized ones, have their
                // files deleted here.
                releasePayloads(prepared.filterNot { it.id in acceptedIds }, includeThumbnail = true)
                // Only images from this batch start uploading; images that were already selected
                // keep their upload state.
                mutation.state.images
                    .filter { image -> prepared.any { payload -> payload.id == image.payload.id } }
                    .forEach { image ->
                        startUpload(image)
                    }
                // Every gate rejection counter is summed, and duplicates are included, so three
                // duplicates give rejectedCount 3.
                val rejectedCount = mutation.duplicateCount +
                    mutation.rejectedFullCount +
                    mutation.rejectedImageTooLargeCount +
                    mutation.rejectedTotalTooLargeCount
                if (mutation.acceptedCount > 0) {
                    onImportResult(
                        HelpReplyImageImportResult.Applied(
                            acceptedCount = mutation.acceptedCount,
                            duplicateCount = mutation.duplicateCount,
                            rejectedCount = rejectedCount + failedCount,
                        ),
                    )
                } else {
                    // With nothing accepted, the last preparation error becomes the failure
                    // message. Without any error, the zero-accept Applied result reports only the
                    // gate's rejections.
                    lastFailure?.let {
                        onImportResult(
                            HelpReplyImageImportResult.Failed(
                                it.message ?: "图片导入失败。",
                            ),
                        )
                    } ?: onImportResult(
                        HelpReplyImageImportResult.Applied(
                            acceptedCount = 0,
                            duplicateCount = mutation.duplicateCount,
                            rejectedCount = rejectedCount,
                        ),
                    )
                }
            }
        }
        // If execute throws, the claim is cleared so isImportInFlight reports false, and null is
        // returned.
        return runCatching { worker.execute(task) }
            .map { claim.requestId }
            .getOrElse {
                activeImport = null
                null
            }
    }

    /**
     * Only an image whose upload is in the Failed state can be retried; an unknown id or any other
     * state returns false.
     */
    fun retryUpload(imageId: String): Boolean {
        val image = gate.state.images.firstOrNull { it.payload.id == imageId } ?: return false
        val upload = image.upload
        if (upload !is HelpReplyImageUploadState.Failed) return false
        return startUpload(image)
    }

    /**
     * Starts an upload for each image still in the Local state.
     */
    fun resumePendingUploads() {
        gate.state.images
            .filter { it.upload is HelpReplyImageUploadState.Local }
            .forEach(::startUpload)
    }

    fun remove(imageId: String): Boolean {
        val image = gate.state.images.firstOrNull { it.payload.id == imageId } ?: return false
        // Captured before cancelling, because the gate state may change once the upload is
        // cancelled and the image removed.
        val uploadWasActive = image.upload is HelpReplyImageUploadState.Uploading
        uploader.cancel(imageId)
        val mutation = gate.remove(imageId)
        // The file of an upload still in flight is not deleted here.
        releasePaths(mutation.releasedLocalFilePaths.filterNot { uploadWasActive && it == image.payload.localFilePath })
        return mutation.changed
    }

    fun move(imageId: String, targetIndex: Int): Boolean {
        return gate.move(imageId, targetIndex).changed
    }

    /**
     * Cancels the pending import and all uploads, then empties the selection. Released files are
     * deleted, except the local files of images that were uploading.
     */
    fun clear() {
        activeImport?.cancelled?.set(true)
        activeImport = null
        val activeDirectPaths = gate.state.images
            .filter { it.upload is HelpReplyImageUploadState.Uploading }
            .mapNotNull { it.payload.localFilePath }
            .toSet()
        uploader.cancelAll()
        val mutation = gate.clear()
        releasePaths(mutation.releasedLocalFilePaths.filterNot(activeDirectPaths::contains))
    }

    /**
     * Returns false when the uploader yields no request id. Otherwise the gate records the upload
     * under that id, which comes back to completeUpload or failUpload with the result.
     */
    private fun startUpload(image: HelpReplySelectedImage): Boolean {
        val requestId = uploader.start(image, ::handleUploadResult) ?: return false
        return gate.beginUpload(image.payload.id, requestId).changed
    }

    /**
     * A Stored result makes the gate report local paths it no longer needs, and those files are
     * deleted; a Cancelled result changes nothing.
     */
    private fun handleUploadResult(result: HelpReplyImageUploadResult) {
        when (result) {
            is HelpReplyImageUploadResult.Stored -> releasePaths(gate.completeUpload(
                result.imageId,
                result.requestId,
                result.assetId,
            ).releasedLocalFilePaths)
            is HelpReplyImageUploadResult.Failed -> gate.failUpload(
                result.imageId,
                result.requestId,
                result.code,
                result.retryable,
            )
            is HelpReplyImageUploadResult.Cancelled -> Unit
        }
    }

    private fun releasePayloads(
        payloads: List<HelpReplyImagePayload>,
        includeThumbnail: Boolean,
    ) {
        // Every caller here passes true, so thumbnails are deleted along with local files.
        releasePaths(payloads.flatMap { payload ->
            listOfNotNull(payload.localFilePath, if (includeThumbnail) payload.thumbnailPath else null)
        })
    }

    /**
     * Each path is deleted once even if it is listed twice. The delete result is ignored, so a
     * missing file raises no error.
     */
    private fun releasePaths(paths: List<String>) {
        paths.distinct().forEach { path ->
            File(path).delete()
        }
    }

    private companion object {
        const val LOG_TAG = "AKHelpReplyImage"
    }
}
