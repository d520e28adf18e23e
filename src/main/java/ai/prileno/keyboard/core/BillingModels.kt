/*
 * Strict readers that fetch a named JSON field as a Kotlin value or throw
 * IllegalArgumentException. Every reader goes through requiredV2Element, so an absent key reports
 * "missing <name>" and a key of the wrong shape reports "invalid <name>". Values are never
 * coerced, and the nullable readers accept an explicit null but still require the key to be
 * present.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

private fun JsonObject.requiredV2Element(name: String): JsonElement =
    this[name] ?: throw IllegalArgumentException("missing $name")

internal fun JsonObject.requiredV2Object(name: String): JsonObject =
    requiredV2Element(name).let { it as? JsonObject } ?: throw IllegalArgumentException("invalid $name")

internal fun JsonObject.requiredV2Array(name: String): JsonArray =
    requiredV2Element(name).let { it as? JsonArray } ?: throw IllegalArgumentException("invalid $name")

internal fun JsonObject.requiredV2String(name: String): String {
    val primitive = requiredV2Element(name) as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    // JsonNull is itself a JsonPrimitive, so it must be excluded explicitly. Numbers and booleans
    // fail the isString check, so 42 is rejected while "42" is read.
    if (primitive is JsonNull || !primitive.isString) {
        throw IllegalArgumentException("invalid $name")
    }
    return primitive.content
}

internal fun JsonObject.requiredNullableV2String(name: String): String? {
    val element = requiredV2Element(name)
    // Null is tested before the cast, so {"x": null} yields null while an absent x still throws
    // "missing x".
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    if (!primitive.isString) throw IllegalArgumentException("invalid $name")
    return primitive.content
}

internal fun JsonObject.requiredV2Boolean(name: String): Boolean {
    val primitive = requiredV2Element(name) as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    // A quoted "true" is rejected here, and booleanOrNull turns an unquoted 1 into null, which
    // also throws.
    if (primitive is JsonNull || primitive.isString) {
        throw IllegalArgumentException("invalid $name")
    }
    return primitive.booleanOrNull ?: throw IllegalArgumentException("invalid $name")
}

internal fun JsonObject.requiredV2Long(name: String): Long {
    val primitive = requiredV2Element(name) as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    if (primitive is JsonNull || primitive.isString) {
        throw IllegalArgumentException("invalid $name")
    }
    // toLongOrNull accepts only plain integer text, so 1.5, 1e3 or a value past Long.MAX_VALUE
    // throws instead of being rounded or clipped.
    return primitive.content.toLongOrNull() ?: throw IllegalArgumentException("invalid $name")
}

internal fun JsonObject.requiredNullableV2Long(name: String): Long? {
    val element = requiredV2Element(name)
    if (element is JsonNull) return null
    val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    if (primitive.isString) throw IllegalArgumentException("invalid $name")
    return primitive.content.toLongOrNull() ?: throw IllegalArgumentException("invalid $name")
}

internal fun JsonObject.requiredV2Int(name: String): Int {
    val primitive = requiredV2Element(name) as? JsonPrimitive ?: throw IllegalArgumentException("invalid $name")
    if (primitive is JsonNull || primitive.isString) {
        throw IllegalArgumentException("invalid $name")
    }
    // This follows the same rule as the Long reader but within Int's range, so 3000000000 throws
    // here.
    return primitive.content.toIntOrNull() ?: throw IllegalArgumentException("invalid $name")
}
