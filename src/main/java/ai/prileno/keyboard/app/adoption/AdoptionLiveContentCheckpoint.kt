/*
 * Holds a snapshot of one live generated-content interaction and rejects bad input at
 * construction. Identifier and fingerprint fields go through the shared internal helpers below,
 * which the reference and mutation types also call. The numeric fields must then describe a
 * consistent, bounded lifetime.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionContentPhase
import ai.prileno.keyboard.core.AdoptionTaskType

data class AdoptionLiveContentCheckpoint(
    val reference: AdoptionLiveContentReference,
    val taskType: AdoptionTaskType,
    val requestId: String,
    val recordId: String,
    val interactionId: String,
    val contentPhase: AdoptionContentPhase,
    val generatedTextFingerprint: String,
    val generatedLength: Int,
    val interactionStartedAtMs: Long,
    val lastActivityAtMs: Long,
    val expiresAtMs: Long,
    val documentFenceFingerprint: String,
) {
    init {
        requireLiveContentValue("requestId", requestId, MAX_ENTITY_LENGTH)
        requireLiveContentValue("recordId", recordId, MAX_ENTITY_LENGTH)
        requireLiveContentValue("interactionId", interactionId, MAX_ENTITY_LENGTH)
        requireLiveContentFingerprint("generatedTextFingerprint", generatedTextFingerprint)
        requireLiveContentFingerprint("documentFenceFingerprint", documentFenceFingerprint)
        require(generatedLength >= 1)
        require(interactionStartedAtMs >= 0L)
        require(lastActivityAtMs >= interactionStartedAtMs)
        require(expiresAtMs > lastActivityAtMs)
        // The expiry is capped both by inactivity and by total age, whichever comes first. For
        // example, with a start of 0 and last activity at 600000, expiry may be at most
        // min(600000+1800000, 0+7200000) = 2400000.
        require(expiresAtMs <= saturatedLiveContentAdd(lastActivityAtMs, MAX_INACTIVITY_MS))
        require(expiresAtMs <= saturatedLiveContentAdd(interactionStartedAtMs, MAX_HARD_AGE_MS))
    }
}

private const val MAX_ENTITY_LENGTH = 192
private const val MAX_FINGERPRINT_LENGTH = 256
private const val FINGERPRINT_PREFIX = "hmac:v1:"
private const val MAX_INACTIVITY_MS = 30L * 60L * 1000L
private const val MAX_HARD_AGE_MS = 2L * 60L * 60L * 1000L

internal fun requireLiveContentValue(name: String, value: String, maxLength: Int) {
    require(value.isNotBlank()) { "$name must not be blank" }
    require(value.length <= maxLength) { "$name is too long" }
    // This also rejects tabs and newlines, not just invisible codes.
    require(value.all { character -> !character.isISOControl() }) {
        "$name contains control characters"
    }
}

internal fun requireLiveContentFingerprint(name: String, value: String) {
    requireLiveContentValue(name, value, MAX_FINGERPRINT_LENGTH)
    // Only the prefix is checked here, not the text after it.
    require(value.startsWith(FINGERPRINT_PREFIX)) {
        "$name must use the scoped HMAC format"
    }
}

/**
 * Clamps to Long.MAX_VALUE instead of wrapping negative. This keeps the expiry caps valid when
 * timestamps sit near the top of the Long range.
 */
internal fun saturatedLiveContentAdd(value: Long, delta: Long): Long =
    if (Long.MAX_VALUE - value < delta) Long.MAX_VALUE else value + delta
