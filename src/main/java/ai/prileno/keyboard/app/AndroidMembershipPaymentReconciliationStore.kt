package ai.prileno.keyboard.app

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

// A marker is current if it is at most 5 minutes in the future and at most 1 hour old.
internal fun AndroidMembershipPaymentReconciliationMarker.isCurrentAt(nowEpochMillis: Long): Boolean {
    // Zero or negative timestamps are never current.
    if (createdAtEpochMillis <= 0L) return false
    if (createdAtEpochMillis > nowEpochMillis && createdAtEpochMillis - nowEpochMillis > 5 * 60 * 1000L) {
        return false
    }
    // A future marker up to 5 minutes ahead always counts. An hour is inclusive: created at
    // 1,000,000 and checked at 4,600,000 is still current.
    return createdAtEpochMillis > nowEpochMillis || nowEpochMillis - createdAtEpochMillis <= 60 * 60 * 1000L
}

// Retries wait until 30 seconds have passed since the last attempt.
internal fun AndroidMembershipPaymentReconciliationMarker.waitsForPersistentRetryAt(nowEpochMillis: Long): Boolean =
    createdAtEpochMillis > nowEpochMillis ||
        lastAttemptAtEpochMillis?.let { attemptAt ->
            attemptAt > nowEpochMillis || nowEpochMillis - attemptAt < 30 * 1000L
        } == true

internal fun issueAndroidMembershipPaymentReconciliationTicket(
    marker: AndroidMembershipPaymentReconciliationMarker,
): AndroidMembershipPaymentReconciliationTicket {
    return AndroidMembershipPaymentReconciliationTicket(
        marker = marker,
        issuer = AndroidMembershipPaymentReconciliationTicketIssuer,
    )
}

/**
 * The account must be non-blank and the session scope a canonical UUID.
 */
internal fun AndroidMembershipAuthorityScope.isValidPaymentReconciliationScope(): Boolean =
    accountID.isNotBlank() && authSessionScopeID.isCanonicalUUID()

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name] as? JsonObject ?: throw IllegalArgumentException("invalid $name")

private fun JsonObject.requiredString(name: String): String {
    val primitive = this[name] as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    // Numbers are rejected here, so a value of 5 cannot stand in for "5".
    require(primitive.isString) { "invalid $name" }
    return primitive.content
}

private fun JsonObject.requiredLong(name: String): Long {
    val primitive = this[name] as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    // Quoted numbers such as "5" are rejected even if they would parse.
    require(!primitive.isString) { "invalid $name" }
    return primitive.longOrNull ?: throw IllegalArgumentException("invalid $name")
}

private fun JsonObject.optionalLong(name: String): Long? {
    // The key must be present. An explicit null yields null, but a missing key throws.
    val element = this[name] ?: throw IllegalArgumentException("missing $name")
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    require(!primitive.isString) { "invalid $name" }
    return primitive.longOrNull ?: throw IllegalArgumentException("invalid $name")
}
