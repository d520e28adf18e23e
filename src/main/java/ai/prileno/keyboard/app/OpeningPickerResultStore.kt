/*
 * Persists a picker handshake in shared preferences across three slots: the in-flight request, a
 * return marker and a pending result. beginRequest writes the request, and either completion
 * method succeeds only when the stored request equals the given one field by field. On success,
 * the completion method removes the request and stamps a return marker with the current time. The
 * owner then reads the result with peekPendingResult or consumePendingResult and checks the marker
 * with hasReturnRequest, which drops markers older than five minutes. Every read filters by owner
 * string, and every write uses apply, so it shows in memory at once and reaches disk later.
 */
package ai.prileno.keyboard.app

import android.content.Context
import android.content.SharedPreferences

class OpeningPickerResultStore(private val context: Context) {
    private val prefs: SharedPreferences = AppPrefs.prefs(context)

    /**
     * Overwrites any earlier request and drops the return marker, so an old marker cannot be read
     * as this request's return; an existing pending result is left in place.
     */
    fun beginRequest(request: OpeningPickerRequest) {
        prefs.edit()
            .remove(KEY_RETURN_OWNER)
            .remove(KEY_RETURN_REQUEST_ID)
            .remove(KEY_RETURN_REQUESTED_AT)
            .putString(KEY_REQUEST_ID, request.requestId)
            .putString(KEY_OWNER, request.owner)
            .putInt(KEY_BASE_REVISION, request.baseRevision)
            .putInt(KEY_REMAINING_COUNT, request.remainingCount)
            .apply()
    }

    fun loadRequest(): OpeningPickerRequest? {
        // A missing or blank id or owner means no request; a missing revision or count reads back
        // as 0.
        val requestId = prefs.getString(KEY_REQUEST_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val owner = prefs.getString(KEY_OWNER, null)?.takeIf { it.isNotBlank() } ?: return null
        return OpeningPickerRequest(
            requestId = requestId,
            owner = owner,
            baseRevision = prefs.getInt(KEY_BASE_REVISION, 0),
            remainingCount = prefs.getInt(KEY_REMAINING_COUNT, 0)
        )
    }

    fun clearRequestIfCurrent(request: OpeningPickerRequest): Boolean {
        // Data-class equality compares all four fields, so the same id with a different
        // baseRevision returns false and leaves storage untouched.
        if (loadRequest() != request) return false
        prefs.edit()
            .remove(KEY_REQUEST_ID)
            .remove(KEY_OWNER)
            .remove(KEY_BASE_REVISION)
            .remove(KEY_REMAINING_COUNT)
            .apply()
        return true
    }

    fun clearRequestForOwner(owner: String): Boolean {
        // Clears whatever request this owner holds, whatever its id.
        val request = loadRequest() ?: return false
        if (request.owner != owner) return false
        prefs.edit()
            .remove(KEY_REQUEST_ID)
            .remove(KEY_OWNER)
            .remove(KEY_BASE_REVISION)
            .remove(KEY_REMAINING_COUNT)
            .apply()
        return true
    }

    fun hasReturnRequest(owner: String): Boolean {
        val marker = loadReturnRequest(owner) ?: return false
        // A marker whose timestamp is 0 or missing never expires. One stamped at time t and
        // checked at t+300001 ms is removed, and the method returns false.
        if (marker.requestedAtMs > 0L && System.currentTimeMillis() - marker.requestedAtMs > RETURN_REQUEST_TIMEOUT_MS) {
            clearReturnRequest(marker.owner, marker.requestId)
            return false
        }
        return true
    }

    fun loadReturnRequest(owner: String): OpeningPickerReturnMarker? {
        val markerOwner = prefs.getString(KEY_RETURN_OWNER, null)?.takeIf { it.isNotBlank() } ?: return null
        // A marker held by another owner gives null and is left stored.
        if (markerOwner != owner) return null
        val requestId = prefs.getString(KEY_RETURN_REQUEST_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        return OpeningPickerReturnMarker(
            owner = markerOwner,
            requestId = requestId,
            requestedAtMs = prefs.getLong(KEY_RETURN_REQUESTED_AT, 0L)
        )
    }

    fun clearReturnRequest(owner: String, requestId: String): Boolean {
        val marker = loadReturnRequest(owner) ?: return false
        // Removes the marker only when both the owner and the requestId match.
        if (marker.requestId != requestId) return false
        prefs.edit()
            .remove(KEY_RETURN_OWNER)
            .remove(KEY_RETURN_REQUEST_ID)
            .remove(KEY_RETURN_REQUESTED_AT)
            .apply()
        return true
    }

    fun clearReturnRequestForOwner(owner: String): Boolean {
        // Clears this owner's marker whatever its request id.
        val marker = loadReturnRequest(owner) ?: return false
        return clearReturnRequest(marker.owner, marker.requestId)
    }

    fun completeRequestWithReturnIfCurrent(request: OpeningPickerRequest): Boolean {
        if (loadRequest() != request) return false
        // A single editor batch, so the request's removal and the new marker land together.
        prefs.edit()
            .remove(KEY_REQUEST_ID)
            .remove(KEY_OWNER)
            .remove(KEY_BASE_REVISION)
            .remove(KEY_REMAINING_COUNT)
            .putString(KEY_RETURN_OWNER, request.owner)
            .putString(KEY_RETURN_REQUEST_ID, request.requestId)
            .putLong(KEY_RETURN_REQUESTED_AT, System.currentTimeMillis())
            .apply()
        return true
    }

    fun completeRequestWithResultIfCurrent(result: OpeningPickerPendingResult): Boolean {
        val request = loadRequest() ?: return false
        // The request is rebuilt from the result's four fields; the uris take no part in the
        // match.
        if (request != OpeningPickerRequest(
                requestId = result.requestId,
                owner = result.owner,
                baseRevision = result.baseRevision,
                remainingCount = result.remainingCount
            )
        ) {
            return false
        }
        // Writes the result, removes the request and stamps the return marker in one batch; any
        // earlier pending result is overwritten.
        prefs.edit()
            .putString(KEY_RESULT_REQUEST_ID, result.requestId)
            .putString(KEY_RESULT_OWNER, result.owner)
            .putInt(KEY_RESULT_BASE_REVISION, result.baseRevision)
            .putInt(KEY_RESULT_REMAINING_COUNT, result.remainingCount)
            .putString(KEY_RESULT_URIS, encodeStringListForPrefs(result.uris))
            .remove(KEY_REQUEST_ID)
            .remove(KEY_OWNER)
            .remove(KEY_BASE_REVISION)
            .remove(KEY_REMAINING_COUNT)
            .putString(KEY_RETURN_OWNER, result.owner)
            .putString(KEY_RETURN_REQUEST_ID, result.requestId)
            .putLong(KEY_RETURN_REQUESTED_AT, System.currentTimeMillis())
            .apply()
        return true
    }

    fun peekPendingResult(owner: String): OpeningPickerPendingResult? {
        // A missing revision or count reads as 0; the uris are decoded from the stored string.
        val requestId = prefs.getString(KEY_RESULT_REQUEST_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        val resultOwner = prefs.getString(KEY_RESULT_OWNER, null)?.takeIf { it.isNotBlank() } ?: return null
        if (resultOwner != owner) return null
        return OpeningPickerPendingResult(
            requestId = requestId,
            owner = resultOwner,
            baseRevision = prefs.getInt(KEY_RESULT_BASE_REVISION, 0),
            remainingCount = prefs.getInt(KEY_RESULT_REMAINING_COUNT, 0),
            uris = decodeStringListFromPrefs(prefs.getString(KEY_RESULT_URIS, null))
        )
    }

    fun consumePendingResult(owner: String): OpeningPickerPendingResult? {
        // Reads and then clears; returns null and changes nothing when this owner has no result.
        val result = peekPendingResult(owner) ?: return null
        clearPendingResult(owner)
        return result
    }

    fun clearPendingResult(owner: String) {
        // This check keeps one owner from clearing another owner's result.
        if (peekPendingResult(owner) == null) return
        prefs.edit()
            .remove(KEY_RESULT_REQUEST_ID)
            .remove(KEY_RESULT_OWNER)
            .remove(KEY_RESULT_BASE_REVISION)
            .remove(KEY_RESULT_REMAINING_COUNT)
            .remove(KEY_RESULT_URIS)
            .apply()
    }

    private companion object {
        const val KEY_REQUEST_ID = "opening_picker_request_id"
        const val KEY_OWNER = "opening_picker_owner"
        const val KEY_BASE_REVISION = "opening_picker_base_revision"
        const val KEY_REMAINING_COUNT = "opening_picker_remaining_count"
        const val KEY_RETURN_OWNER = "opening_picker_return_owner"
        const val KEY_RETURN_REQUEST_ID = "opening_picker_return_request_id"
        const val KEY_RETURN_REQUESTED_AT = "opening_picker_return_requested_at"
        const val KEY_RESULT_REQUEST_ID = "opening_picker_result_request_id"
        const val KEY_RESULT_OWNER = "opening_picker_result_owner"
        const val KEY_RESULT_BASE_REVISION = "opening_picker_result_base_revision"
        const val KEY_RESULT_REMAINING_COUNT = "opening_picker_result_remaining_count"
        const val KEY_RESULT_URIS = "opening_picker_result_uris"
        /**
         * 5 × 60 × 1000 = 300000 ms, which is five minutes.
         */
        const val RETURN_REQUEST_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
