/*
 * Supports an event upload outbox: it decides which upload failures are permanent, turns failures
 * into short reason strings and folds any reason string into a fixed set, checks server receipts
 * against the batch that was sent, round-trips resume candidates through JSON text, maps backend
 * environments to stored keys, and sorts due times into coarse buckets. Receipt checks throw
 * IllegalArgumentException, which the reason mapping reports as invalid_receipt.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionEventReceipt
import ai.prileno.keyboard.core.ApiError
import ai.prileno.keyboard.core.BackendEnvironment
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Reasons that stableReasonBucket keeps as they are; any other string not shaped like http_ plus
 * three digits becomes other.
 */
private val STABLE_REASON_BUCKETS = setOf(
    "authentication_required",
    "upgrade_required",
    "transport",
    "bad_response",
    "invalid_receipt",
    "unexpected_failure",
    "conflict",
    "rejected",
    "malformed_row",
    "malformed_operation_ledger",
    "ttl",
    "live_content_ttl",
    "operation_ledger_ttl",
    "legacy_unscoped",
    "legacy_inventory_failed",
)

// Non-retryable 4xx responses, except request timeout and rate limiting.
internal fun Throwable.isPermanentAdoptionUploadFailure(): Boolean =
    (this as? ApiError.Server)?.let { server ->
        server.retryable != true &&
            server.statusCode in 400..499 &&
            server.statusCode != 408 &&
            server.statusCode != 429
    } ?: false

/**
 * A Server error with status 503 gives http_503; one with no status gives http_unknown, which
 * stableReasonBucket then folds into other.
 */
internal fun Throwable.stableOutboxReason(): String = when (this) {
    is ApiError.AuthenticationRequired -> "authentication_required"
    is ApiError.UpgradeRequired -> "upgrade_required"
    is ApiError.Transport -> "transport"
    is ApiError.BadResponse -> "bad_response"
    is ApiError.Server -> "http_${statusCode ?: "unknown"}"
    is IllegalArgumentException -> "invalid_receipt"
    else -> "unexpected_failure"
}

/**
 * Example: http_404 matches the pattern and is kept, while http_4040 or a reason outside the set
 * returns other.
 */
internal fun String.stableReasonBucket(): String =
    if (this in STABLE_REASON_BUCKETS || Regex("^http_[0-9]{3}$").matches(this)) this else "other"

internal fun validateReceipts(
    expected: List<AdoptionOutboxEntry>,
    receipts: List<AdoptionEventReceipt>,
): List<AdoptionEventReceipt> {
    // The batch and receipts must pair one to one: equal counts, unique indices, and every index
    // from 0 to size minus one present with the same eventId as the entry at that position; the
    // result follows batch order, whatever order the receipts arrived in.
    require(receipts.size == expected.size) { "receipt count does not match batch" }
    val byIndex = receipts.associateBy { it.index }
    require(byIndex.size == receipts.size) { "duplicate receipt index" }
    return expected.indices.map { index ->
        val receipt = requireNotNull(byIndex[index]) { "missing receipt index $index" }
        require(receipt.eventId == expected[index].eventId) { "receipt eventId mismatch at $index" }
        receipt
    }
}

internal fun AdoptionBatchItem.withStorageIdentity(streamId: String, sequence: Long): AdoptionBatchItem =
    copy(envelope = envelope.copy(eventStreamId = streamId, clientSequence = sequence))

/**
 * A null style fingerprint is written as JSON null and read back as Kotlin null, so encode and
 * decode round-trip.
 */
internal fun encodeOpeningResumeCandidates(candidates: List<AdoptionOpeningResumeCandidate>): String =
    JSONArray().apply {
        candidates.forEach { candidate ->
            put(
                JSONObject()
                    .put("candidateId", candidate.candidateId)
                    .put("candidateIndex", candidate.candidateIndex)
                    .put("candidateStyleFingerprint", candidate.candidateStyleFingerprint ?: JSONObject.NULL)
                    .put("textFingerprint", candidate.textFingerprint),
            )
        }
    }.toString()

internal fun decodeOpeningResumeCandidates(raw: String): List<AdoptionOpeningResumeCandidate> {
    val array = JSONArray(raw)
    return (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        AdoptionOpeningResumeCandidate(
            candidateId = item.getString("candidateId"),
            candidateIndex = item.getInt("candidateIndex"),
            candidateStyleFingerprint = if (item.isNull("candidateStyleFingerprint")) {
                null
            } else {
                item.getString("candidateStyleFingerprint")
            },
            textFingerprint = item.getString("textFingerprint"),
        )
    }
}

internal val BackendEnvironment.storageKey: String
    get() = name.lowercase(Locale.ROOT)

internal fun BackendEnvironment.Companion.fromStorageKey(raw: String): BackendEnvironment =
    BackendEnvironment.entries.singleOrNull { it.storageKey == raw }
        ?: error("invalid Adoption delivery environment")

/**
 * Example with nowMs 1000: due 1000 is Ready, due 30000 is UnderMinute, and due 61000, exactly 60
 * seconds ahead, is UnderHour.
 */
internal fun Long?.toDueBucket(nowMs: Long): AdoptionDueBucket = when {
    this == null -> AdoptionDueBucket.None
    this <= nowMs -> AdoptionDueBucket.Ready
    this - nowMs < 60_000L -> AdoptionDueBucket.UnderMinute
    this - nowMs < 3_600_000L -> AdoptionDueBucket.UnderHour
    else -> AdoptionDueBucket.Later
}
