/*
 * Builds the optional daily free allowance and membership parts of a credit payload from a parsed
 * JSON object. The allowance is lenient: any missing or unusable field yields null. Membership is
 * strict once its key exists. Each required* helper looks the field up through
 * requiredMembershipElement and throws IllegalArgumentException naming the field when it is absent
 * or has the wrong JSON type. A single bad subscription entry therefore fails the whole parse.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

internal fun JsonObject.creditDailyFreeAllowance(): CreditDailyFreeAllowance? {
    val allowance = this["dailyFreeAllowance"] as? JsonObject ?: return null
    val units = allowance.long("units") ?: return null
    val nextRefillAt = allowance.string("nextRefillAt") ?: return null
    // A blank refill time counts as missing, so "  " yields no allowance at all.
    if (nextRefillAt.isBlank()) return null
    return CreditDailyFreeAllowance(units, nextRefillAt)
}

internal fun JsonObject.creditMembership(): CreditMembership? {
    // An absent key means no membership. A present key holding null or a non-object throws below.
    if (!containsKey("membership")) return null
    val membership = this["membership"] as? JsonObject
        ?: throw IllegalArgumentException("invalid membership")
    return CreditMembership(
        accessState = membership.requiredMembershipString("accessState"),
        lifetimeState = membership.requiredMembershipString("lifetimeState"),
        hasAnyAutoRenewingSubscription = membership.requiredMembershipBoolean("hasAnyAutoRenewingSubscription"),
        subscriptions = membership.requiredMembershipArray("subscriptions").map { element ->
            val subscription = element as? JsonObject
                ?: throw IllegalArgumentException("invalid membership subscription")
            CreditMembershipSubscription(
                productID = subscription.requiredMembershipString("productID"),
                billingPeriod = subscription.requiredMembershipString("billingPeriod"),
                state = subscription.requiredMembershipString("state"),
                currentPeriodEndAt = subscription.requiredNullableMembershipString("currentPeriodEndAt"),
            )
        },
    )
}

private fun JsonObject.requiredMembershipElement(name: String): JsonElement =
    this[name] ?: throw IllegalArgumentException("missing $name")

private fun JsonObject.requiredMembershipArray(name: String): JsonArray =
    requiredMembershipElement(name) as? JsonArray ?: throw IllegalArgumentException("invalid $name")

private fun JsonObject.requiredMembershipString(name: String): String {
    val primitive = requiredMembershipElement(name) as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    // Rejects JSON null and bare literals such as 5 or true, so only quoted values pass.
    if (primitive is JsonNull || !primitive.isString) throw IllegalArgumentException("invalid $name")
    return primitive.content
}

private fun JsonObject.requiredNullableMembershipString(name: String): String? {
    val element = requiredMembershipElement(name)
    // The key must still exist, but an explicit null is accepted and returned as null.
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    if (!primitive.isString) throw IllegalArgumentException("invalid $name")
    return primitive.content
}

private fun JsonObject.requiredMembershipBoolean(name: String): Boolean {
    val primitive = requiredMembershipElement(name) as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    // A quoted "true" is rejected here. A bare literal other than true or false, such as 1, gets
    // null from booleanOrNull and throws.
    if (primitive is JsonNull || primitive.isString) throw IllegalArgumentException("invalid $name")
    return primitive.booleanOrNull ?: throw IllegalArgumentException("invalid $name")
}
