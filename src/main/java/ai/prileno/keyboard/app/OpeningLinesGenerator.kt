/*
 * Turns the picked screenshot URIs into opening-line candidates. Each image is compressed,
 * registered, uploaded and completed as an asset. The asset ids then drive candidate generation,
 * and the result is saved as a snapshot keyed by the selection's source token. It returns a short
 * count message, and deletes every compressed file made so far, even when a later step throws.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.CreateScreenshotAssetRequest

import android.net.Uri

import java.util.UUID

class OpeningLinesGenerator(private val rawUris: List<String>, private val activity: MainActivity, private val selection: OpeningImageSelectionState) : (AuthSession, BackendEnvironment, AgentKeyboardApiClient) -> String {
    override fun invoke(session: AuthSession, environment: BackendEnvironment, apiClient: AgentKeyboardApiClient): String {
        val compressed = mutableListOf<CompressedScreenshot>()
        try {
            rawUris.forEach { raw -> compressed += ScreenshotImageCompressor.compress(activity, Uri.parse(raw)) }
            val batchId = "android-opening-${UUID.randomUUID()}"
            val assetIds = compressed.mapIndexed { index, image ->
                val upload = apiClient.createScreenshotAsset(session, CreateScreenshotAssetRequest("$batchId-${index + 1}-create", batchId, image.contentType, null, image.byteSize, image.width, image.height))
                apiClient.uploadScreenshotAsset(upload, image.file, image.contentType)
                apiClient.completeScreenshotAsset(session, upload.assetId, "$batchId-${index + 1}-complete")
                upload.assetId
            }
            val candidates = activity.generateOpeningCandidates(session, assetIds, batchId, environment)
            // Throws if the selection has no source token, even though candidates were already
            // generated.
            OpeningCandidateSnapshotStore(activity).save(OpeningCandidateSnapshot(checkNotNull(selection.sourceToken) { "截图选择状态无效。" }, generationId = null, candidates = candidates))
            return "${candidates.size} 条开场白"
        } finally {
            compressed.forEach { it.file.delete() }
        }
    }
}
