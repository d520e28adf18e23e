/*
 * Persists a single opening-candidate snapshot as a JSON string under one preferences key, so each
 * save replaces the earlier one. Loading decodes that string and returns the snapshot only when
 * its source token matches the one asked for. A mismatched or undecodable entry is cleared
 * instead. Encoding and decoding use the same field names, and decoding turns blank strings into
 * null and drops candidates whose text is blank.
 */
package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.ScreenshotOpeningCandidate

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class OpeningCandidateSnapshotStore(private val context: Context) {
    private val prefs = AppPrefs.prefs(context)

    /**
     * Null or blank tokens return null without touching storage; a stored snapshot for any other
     * source is removed, so a lookup never leaves a stale snapshot behind.
     */
    fun loadForSource(sourceToken: String?): OpeningCandidateSnapshot? {
        if (sourceToken.isNullOrBlank()) return null

        val rawSnapshot = prefs.getString("opening_candidate_snapshot", null)
        if (rawSnapshot.isNullOrBlank()) {
            return null
        }

        val decodedSnapshot = decodeSnapshot(rawSnapshot)
        if (decodedSnapshot?.sourceToken == sourceToken) {
            return decodedSnapshot
        }

        clear()
        return null
    }

    fun save(snapshot: OpeningCandidateSnapshot) {
        prefs.edit().putString("opening_candidate_snapshot", encodeSnapshot(snapshot)).apply()
    }

    fun clear() {
        prefs.edit().remove("opening_candidate_snapshot").apply()
    }

    private fun encodeSnapshot(snapshot: OpeningCandidateSnapshot): String {
        val candidates = JSONArray()
        snapshot.candidates.forEach { candidate ->
            candidates.put(
                JSONObject()
                    .put("text", candidate.text)
                    .put("candidateId", candidate.candidateId)
                    .putOptionalString("styleKey", candidate.styleKey)
            )
        }

        return JSONObject()
            .put("sourceToken", snapshot.sourceToken)
            .putOptionalString("requestId", snapshot.requestId)
            .putOptionalString("generationId", snapshot.generationId)
            .put("adoptionPresentationCommitted", snapshot.adoptionPresentationCommitted)
            .put("adoptionResumeVersion", snapshot.adoptionResumeVersion ?: JSONObject.NULL)
            .putOptionalString("adoptionResumeId", snapshot.adoptionResumeId)
            .putOptionalString("adoptionDocumentIdentityToken", snapshot.adoptionDocumentIdentityToken)
            .put("candidates", candidates)
            .toString()
    }

    private fun decodeSnapshot(raw: String): OpeningCandidateSnapshot? {
        // Any parse or construction failure becomes null, which makes loadForSource clear the
        // stored entry.
        return runCatching {
            val root = JSONObject(raw)
            val sourceToken = root.optString("sourceToken")
                .takeIf(String::isNotBlank)
                ?: return null
            val rawCandidates = root.optJSONArray("candidates") ?: JSONArray()
            val candidates = buildList {
                for (index in 0 until rawCandidates.length()) {
                    // Non-object entries and blank-text candidates are skipped, but index still
                    // counts them, so fallback ids follow the stored position rather than the kept
                    // position.
                    val candidateObject = rawCandidates.optJSONObject(index) ?: continue
                    val text = candidateObject.optString("text")
                        .takeIf(String::isNotBlank)
                        ?: continue
                    add(
                        ScreenshotOpeningCandidate(
                            text = text,
                            candidateId = candidateObject.optString("candidateId")
                                .takeIf(String::isNotBlank)
                                ?: "candidate_${index + 1}",
                            styleKey = candidateObject.optString("styleKey")
                                .takeIf(String::isNotBlank),
                        )
                    )
                }
            }
            OpeningCandidateSnapshot(
                sourceToken = sourceToken,
                requestId = root.optString("requestId").takeIf(String::isNotBlank),
                generationId = root.optString("generationId").takeIf(String::isNotBlank),
                adoptionPresentationCommitted = root.optBoolean("adoptionPresentationCommitted", false),
                adoptionResumeVersion = root.optInt("adoptionResumeVersion", -1).takeIf { it >= 1 },
                adoptionResumeId = root.optString("adoptionResumeId").takeIf(String::isNotBlank),
                adoptionDocumentIdentityToken = root
                    .optString("adoptionDocumentIdentityToken")
                    .takeIf(String::isNotBlank),
                candidates = candidates,
            )
        }.getOrNull()
    }
}
