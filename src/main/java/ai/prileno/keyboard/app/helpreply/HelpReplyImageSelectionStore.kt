/*
 * Keeps the help-reply image selection, meaning its images and two revision counters, as one JSON
 * string in the app's shared preferences and rebuilds it on load. save writes the output of
 * encode, or removes the key when there are no images. load reads the string back through decode
 * and falls back to an empty state when the value is missing, blank or unparseable. Decoding is
 * lenient: a bad image entry is skipped instead of failing the whole state. Upload states are
 * re-derived on load, checking the local file on disk, so an in-progress upload is never restored
 * as is.
 */
package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.app.AppPrefs
import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class HelpReplyImageSelectionStore(context: Context) {
    private val prefs = AppPrefs.prefs(context)

    fun load(): HelpReplyImageSelectionState {
        val raw = prefs.getString("help_reply_image_selection_v1", null)?.takeIf { it.isNotBlank() }
            ?: return HelpReplyImageSelectionState()
        // runCatching catches any exception thrown while parsing, so corrupt stored JSON yields
        // the default state instead of crashing the caller.
        return runCatching { decode(raw) }.getOrDefault(HelpReplyImageSelectionState())
    }

    fun save(state: HelpReplyImageSelectionState) {
        prefs
            .edit()
            .apply {
                // An empty selection removes the key, so its revision counters are not kept and
                // the next load returns the default state.
                if (state.images.isEmpty()) {
                    remove("help_reply_image_selection_v1")
                } else {
                    putString("help_reply_image_selection_v1", encode(state))
                }
            }
            .apply()
    }

    fun clear() {
        prefs.edit().remove("help_reply_image_selection_v1").apply()
    }

    private fun encode(state: HelpReplyImageSelectionState): String {
        val root = JSONObject()
            .put("sourceRevision", state.sourceRevision)
            .put("uploadRevision", state.uploadRevision)
        val images = JSONArray()
        state.images.forEach { image ->
            images.put(
                JSONObject()
                    .put("id", image.payload.id)
                    .put("sourceUri", image.payload.sourceUri)
                    .putOpt("localFilePath", image.payload.localFilePath)
                    .putOpt("thumbnailPath", image.payload.thumbnailPath)
                    .put("dedupeKey", image.payload.dedupeKey)
                    .put("origin", image.payload.origin.name)
                    .put("contentType", image.payload.contentType)
                    .putOpt("sourceContentType", image.payload.sourceContentType)
                    .put("byteSize", image.payload.byteSize)
                    .put("width", image.payload.width)
                    .put("height", image.payload.height)
                    .put("upload", encodeUpload(image.upload)),
            )
        }
        return root.put("images", images).toString()
    }

    private fun encodeUpload(upload: HelpReplyImageUploadState): JSONObject =
        when (upload) {
            HelpReplyImageUploadState.Local -> JSONObject().put("status", "local")
            is HelpReplyImageUploadState.Uploading -> JSONObject()
                .put("status", "uploading")
                .put("requestId", upload.requestId)
            is HelpReplyImageUploadState.Stored -> JSONObject()
                .put("status", "stored")
                .put("assetId", upload.assetId)
            is HelpReplyImageUploadState.Failed -> JSONObject()
                .put("status", "failed")
                .put("code", upload.code)
                .put("retryable", upload.retryable)
        }

    private fun decode(raw: String): HelpReplyImageSelectionState {
        val root = JSONObject(raw)
        val images = root.optJSONArray("images") ?: JSONArray()
        // At most three images are restored.
        val decoded =
            buildList {
                for (index in 0 until images.length()) {
                    decodeImage(images.optJSONObject(index))?.let(::add)
                }
            }.take(3)
        return HelpReplyImageSelectionState(
            images = decoded,
            sourceRevision = root.optInt("sourceRevision", 0).coerceAtLeast(0),
            uploadRevision = root.optInt("uploadRevision", 0).coerceAtLeast(0),
        )
    }

    private fun decodeImage(root: JSONObject?): HelpReplySelectedImage? {
        if (root == null) {
            return null
        }
        // Each required field that fails its check returns null for this image only, and decode
        // then drops it.
        val id = root.optString("id").takeIf { it.isNotBlank() } ?: return null
        val sourceUri = root.optString("sourceUri").takeIf { it.isNotBlank() } ?: return null
        // Images larger than 10 MiB are dropped.
        val byteSize = root.optLong("byteSize", 0L).takeIf { it > 0 && it <= 10485760L } ?: return null
        val width = root.optInt("width", 0).takeIf { it > 0 } ?: return null
        val height = root.optInt("height", 0).takeIf { it > 0 } ?: return null
        // valueOf throws for an unknown or empty name; runCatching turns that into null, so the
        // image is skipped.
        val origin = runCatching { HelpReplyImageOrigin.valueOf(root.optString("origin")) }.getOrNull() ?: return null
        val payload =
            HelpReplyImagePayload(
                id = id,
                sourceUri = sourceUri,
                localFilePath = root.optString("localFilePath").takeIf { it.isNotBlank() },
                thumbnailPath = root.optString("thumbnailPath").takeIf { it.isNotBlank() },
                dedupeKey = root.optString("dedupeKey").takeIf { it.isNotBlank() } ?: sourceUri,
                origin = origin,
                contentType = root.optString("contentType").takeIf { it.isNotBlank() } ?: "image/jpeg",
                sourceContentType = root.optString("sourceContentType").takeIf { it.isNotBlank() },
                byteSize = byteSize,
                width = width,
                height = height,
            )
        return HelpReplySelectedImage(payload = payload, upload = decodeUpload(root.optJSONObject("upload"), payload))
    }

    private fun decodeUpload(
        root: JSONObject?,
        payload: HelpReplyImagePayload,
    ): HelpReplyImageUploadState =
        when (root?.optString("status")) {
            "local", "uploading" -> localState(payload)
            "stored" -> root.optString("assetId").takeIf { it.isNotBlank() }?.let(HelpReplyImageUploadState::Stored)
                ?: localState(payload)
            "failed" -> HelpReplyImageUploadState.Failed(
                code = root.optString("code").ifBlank { "HELP_REPLY_ASSET_UPLOAD_FAILED" },
                retryable = root.optBoolean("retryable", true),
            )
            else -> localState(payload)
        }

    /**
     * Returns Local only when localFilePath names an existing regular file. A null or blank path,
     * or a deleted file, gives a non-retryable LOCAL_IMAGE_MISSING failure.
     */
    private fun localState(payload: HelpReplyImagePayload): HelpReplyImageUploadState {
        val file = payload.localFilePath?.takeIf { it.isNotBlank() }?.let(::File)
        return if (file?.isFile == true) {
            HelpReplyImageUploadState.Local
        } else {
            HelpReplyImageUploadState.Failed(
                code = "LOCAL_IMAGE_MISSING",
                retryable = false,
            )
        }
    }
}
