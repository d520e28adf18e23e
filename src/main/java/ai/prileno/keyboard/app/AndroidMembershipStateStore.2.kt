package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.BillingCatalogV2Allowance
import ai.prileno.keyboard.core.BillingCatalogV2Price
import ai.prileno.keyboard.core.BillingCatalogV2Product
import ai.prileno.keyboard.core.BillingProductsV2Response
import ai.prileno.keyboard.core.CreditDailyFreeAllowance
import ai.prileno.keyboard.core.CreditMembership
import ai.prileno.keyboard.core.CreditMembershipSubscription
import ai.prileno.keyboard.core.CreditSummary

import android.content.SharedPreferences

import java.util.UUID

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Every optional field is written as an explicit JSON null rather than left out, because the
 * required* readers reject any key that is absent.
 */
private fun BillingProductsV2Response.toJsonObject(): JsonObject = buildJsonObject {
    put("appAccountToken", appAccountToken)
    put("products", buildJsonArray { products.forEach { add(it.toJsonObject()) } })
}

private fun BillingCatalogV2Product.toJsonObject(): JsonObject = buildJsonObject {
    put("code", code)
    put("provider", provider)
    put("channel", channel)
    put("externalProductID", externalProductID)
    putNullableString("skuCode", skuCode)
    put("planCode", planCode)
    put("productKind", productKind)
    put("billingPeriod", billingPeriod)
    put("purchasable", purchasable)
    put("restorable", restorable)
    put("price", price.toJsonObject())
    put("allowance", allowance.toJsonObject())
}

private fun BillingCatalogV2Price.toJsonObject(): JsonObject = buildJsonObject {
    // A missing amount is written as JSON null
    put("amountMinor", amountMinor)
    putNullableString("currency", currency)
    put("source", source)
}

private fun BillingCatalogV2Allowance.toJsonObject(): JsonObject = buildJsonObject {
    put("units", units)
    put("cadence", cadence)
    put("periodCount", periodCount)
}

private fun CreditSummary.toJsonObject(): JsonObject = buildJsonObject {
    put("availableUnits", availableUnits)
    putNullableString("effectiveSubscriptionStatus", effectiveSubscriptionStatus)
    putNullableString("billingSyncStatus", billingSyncStatus)
    putNullableString("membershipLifecycle", membershipLifecycle)
    // An absent membership or daily allowance is stored as JSON null so that the key is always
    // present.
    put("membership", membership?.toJsonObject() ?: kotlinx.serialization.json.JsonNull)
    put(
        "dailyFreeAllowance",
        dailyFreeAllowance?.let { allowance ->
            buildJsonObject {
                put("units", allowance.units)
                put("nextRefillAt", allowance.nextRefillAt)
            }
        } ?: kotlinx.serialization.json.JsonNull,
    )
}

private fun CreditMembership.toJsonObject(): JsonObject = buildJsonObject {
    put("accessState", accessState)
    put("lifetimeState", lifetimeState)
    put("hasAnyAutoRenewingSubscription", hasAnyAutoRenewingSubscription)
    put("subscriptions", buildJsonArray { subscriptions.forEach { add(it.toJsonObject()) } })
}

private fun CreditMembershipSubscription.toJsonObject(): JsonObject = buildJsonObject {
    put("productID", productID)
    put("billingPeriod", billingPeriod)
    put("state", state)
    putNullableString("currentPeriodEndAt", currentPeriodEndAt)
}

/**
 * Writes an explicit null instead of skipping the key, so requiredNullableString can tell "no
 * value" apart from "missing key".
 */
private fun JsonObjectBuilder.putNullableString(name: String, value: String?) {
    if (value == null) {
        put(name, JsonNull)
        return
    }
    put(name, value)
}

/**
 * An absent key throws IllegalArgumentException with "missing <name>", while a wrong type reports
 * "invalid <name>".
 */
private fun JsonObject.requiredElement(name: String): JsonElement =
    requireNotNull(this[name]) { "missing $name" }

internal fun JsonObject.requiredObject(name: String): JsonObject =
    requiredElement(name) as? JsonObject ?: throw IllegalArgumentException("invalid $name")

internal fun JsonObject.requiredArray(name: String): JsonArray =
    requiredElement(name) as? JsonArray ?: throw IllegalArgumentException("invalid $name")

/**
 * Only quoted JSON strings are accepted. A number or boolean such as 5 or true is rejected even
 * though it has content.
 */
internal fun JsonObject.requiredString(name: String): String =
    (requiredElement(name) as? JsonPrimitive)?.takeIf { it.isString && it !is JsonNull }?.content
        ?: throw IllegalArgumentException("invalid $name")

/**
 * The key must exist. An explicit null returns null, and any non-string value throws.
 */
internal fun JsonObject.requiredNullableString(name: String): String? {
    val value = requiredElement(name)
    if (value is JsonNull) return null
    return value.takeIf { it is JsonPrimitive && it.isString }?.jsonPrimitive?.content
        ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Only bare true or false is accepted. The quoted "true" is rejected on purpose, even though
 * booleanOrNull would parse it.
 */
internal fun JsonObject.requiredBoolean(name: String): Boolean {
    val value = requiredElement(name)
    if (value is JsonNull || (value as? JsonPrimitive)?.isString == true) {
        throw IllegalArgumentException("invalid $name")
    }
    return (value as? JsonPrimitive)?.booleanOrNull ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Quoted numbers like "5" are rejected, and a fractional value like 1.5 fails longOrNull and
 * throws.
 */
internal fun JsonObject.requiredLong(name: String): Long {
    val value = requiredElement(name)
    if (value is JsonNull || (value as? JsonPrimitive)?.isString == true) {
        throw IllegalArgumentException("invalid $name")
    }
    return (value as? JsonPrimitive)?.longOrNull ?: throw IllegalArgumentException("invalid $name")
}

/**
 * Out-of-range values throw instead of being truncated. For example, 3000000000 fails, where
 * toInt() would wrap it to a negative number.
 */
internal fun JsonObject.requiredInt(name: String): Int =
    requiredLong(name).takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
        ?: throw IllegalArgumentException("invalid $name")

internal fun AndroidMembershipAuthorityScope.isValid(): Boolean =
    accountID.isNotBlank() && authSessionScopeID.isNotBlank()

// True only when the string survives a UUID parse/format round trip unchanged
fun String.isCanonicalUUID(): Boolean =
    try {
        // UUID.toString always emits lowercase, so an uppercase UUID returns false even though it
        // parses.
        UUID.fromString(this).toString() == this
    } catch (e: IllegalArgumentException) {
        false
    }

/**
 * A null value removes the key instead of storing anything, so a later getString returns the
 * caller's default.
 */
private fun android.content.SharedPreferences.Editor.putNullableString(
    key: String,
    value: String?,
): android.content.SharedPreferences.Editor = if (value == null) {
    remove(key)
} else {
    putString(key, value)
}

/**
 * Only these six fields are compared. Differences in any other field still count as the same
 * fingerprint.
 */
fun AndroidMembershipProduct.hasSameCommerceFingerprint(other: AndroidMembershipProduct): Boolean =
    code == other.code &&
        planId == other.planId &&
        skuCode == other.skuCode &&
        amountCents == other.amountCents &&
        currency == other.currency &&
        catalogPurchasable == other.catalogPurchasable
