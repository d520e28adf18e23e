package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionAttributionConfidence
import ai.prileno.keyboard.core.AdoptionContentMatch
import ai.prileno.keyboard.core.AdoptionContentObservation
import ai.prileno.keyboard.core.AdoptionInputReadScope
import ai.prileno.keyboard.core.AdoptionObservationAuthority
import ai.prileno.keyboard.core.AdoptionObservationReason

/**
 * Proof that one segment of a multi-segment manifest was inserted and then returned.
 *
 * All fields are validated on construction; an invalid combination throws [IllegalArgumentException].
 */
internal data class FullSegmentProofSummary(
    /** Source manifest digest, `sha256:` prefixed and never `sha256:unavailable`. */
    val manifestDigest: String,
    /** Digest of the committed segment, `sha256:` prefixed. */
    val segmentDigest: String,
    /** Send operation the segment belongs to. */
    val sendOperationId: String,
    /** Committed operation inside that send. */
    val operationId: String,
    /** Zero-based index of the committed segment inside the manifest. */
    val segmentIndex: Int,
    val segmentCount: Int,

    /** Insert/return action IDs with strictly increasing positive ordinals. */
    val insertActionId: String,
    val insertActionOrdinal: Long,
    val returnActionId: String,
    val returnActionOrdinal: Long,
    val proofCompletedAtUptimeMs: Long,

    /** Normalized length of the segment; always positive. */
    val normalizedSegmentLength: Int,
) {
    /**
     * Checks run in declaration order, so the first failing rule throws without a message.
     */
    init {
        // The unavailable marker has the required prefix, so it is rejected explicitly.
        require(manifestDigest.startsWith("sha256:") && manifestDigest != "sha256:unavailable")
        require(segmentDigest.startsWith("sha256:"))
        require(sendOperationId.isNotBlank())
        require(operationId.isNotBlank())
        // Single-segment manifests are rejected; this proof only covers a manifest of two or more
        // segments.
        require(segmentCount >= 2)
        // With a count of 3, only indexes 0, 1 and 2 are accepted.
        require(segmentIndex in 0 until segmentCount)
        require(insertActionId.isNotBlank())
        require(returnActionId.isNotBlank())
        require(insertActionOrdinal > 0)
        // Equal ordinals fail too: the return must come strictly after the insert, e.g. insert 4
        // allows return 5 or later.
        require(returnActionOrdinal > insertActionOrdinal)
        require(proofCompletedAtUptimeMs >= 0)
        // Both plaintext lengths in the observation use this value, so it must be nonzero.
        require(normalizedSegmentLength > 0)
    }

    /** Converts the proof into an exact, full-scope, full-segment observation. */
    fun toObservation(): AdoptionContentObservation = AdoptionContentObservation(
        "",
        contentMatch = AdoptionContentMatch.Exact,
        observationScope = AdoptionInputReadScope.Full,
        attributionConfidence = AdoptionAttributionConfidence.High,
        retainedRatioPermille = 1000,
        normalizationVersion = 1,
        anchorMatch = true,
        observationAuthority = AdoptionObservationAuthority.FullSegment,
        observationReason = AdoptionObservationReason.None,
        proofCompletedAtUptimeMs = proofCompletedAtUptimeMs,
        currentLengthOverride = normalizedSegmentLength,
        generatedLengthOverride = normalizedSegmentLength,
    )
}
