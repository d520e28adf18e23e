package ai.prileno.keyboard.core

import java.time.Instant
import java.util.UUID

/**
 * The id and time of one product analytics event. Both are checked at construction, so building
 * one again re-runs the validation.
 */
data class ProductAnalyticsOccurrence(
    val eventId: String,
    val occurredAt: String,
) {
    init {
        requireProductAnalyticsCanonicalUuid(eventId, "eventId")
        requireProductAnalyticsUtcRfc3339(occurredAt, "occurredAt")
    }
}

internal val productAnalyticsAppVersionPattern = Regex("^[0-9A-Za-z][0-9A-Za-z._+-]*$")
internal val productAnalyticsPropertyNamePattern = Regex("^[a-z][a-z0-9_]{0,63}$")
internal val productAnalyticsProductIdPattern = Regex("^[a-z][a-z0-9_]{0,63}$")
private val productAnalyticsUtcRfc3339Pattern = Regex("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?Z$")

/** Lower-case canonical form only: an upper-case or unhyphenated UUID is rejected. */
internal fun requireProductAnalyticsCanonicalUuid(value: String, name: String) {
    require(runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)) {
        "$name must be a canonical UUID"
    }
}

/** A UTC timestamp ending in Z, e.g. 2025-01-31T08:00:00.123Z; offsets are rejected. */
internal fun requireProductAnalyticsUtcRfc3339(value: String, name: String) {
    require(
        productAnalyticsUtcRfc3339Pattern.matches(value) && runCatching { Instant.parse(value) }.isSuccess,
    ) { "$name must be an RFC 3339 UTC timestamp" }
}
