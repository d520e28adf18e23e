/*
 * Validation helpers for resume data: they throw IllegalArgumentException naming the bad field,
 * and add timestamps without wrapping past Long.MAX_VALUE.
 */
package ai.prileno.keyboard.app.adoption

/**
 * Accepts 1 to 200 characters with no control, format or whitespace characters.
 */
private val RESUME_WIRE_ID = Regex("^[^\\p{Cc}\\p{Cf}\\s]{1,200}$")

internal fun requireResumeWireId(value: String, field: String) {
    require(RESUME_WIRE_ID.matches(value)) {
        "$field is not a bounded wire identifier"
    }
}

internal fun requireFingerprint(value: String, field: String) {
    require(value.startsWith("hmac:v1:") && value.length in 16..160) {
        "$field is not a bounded HMAC fingerprint"
    }
}

/** Adds two values, clamping to [Long.MAX_VALUE] instead of overflowing. */
internal fun safeResumeAdd(left: Long, right: Long): Long =
    if (Long.MAX_VALUE - left < right) Long.MAX_VALUE else left + right
