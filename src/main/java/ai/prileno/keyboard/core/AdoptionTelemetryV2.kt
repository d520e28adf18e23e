/*
 * Converts adoption attribute values to and from kotlinx JSON elements, reads typed fields from
 * JSON objects, and checks wire identifiers. The small factory functions wrap plain Kotlin values,
 * so Int and Long both become the same Integer case. The optional readers return null for a field
 * that is missing or JSON null. The required readers throw IllegalArgumentException naming the
 * field.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.text.Charsets

fun adoptionText(value: String): AdoptionAttributeValue = AdoptionAttributeValue.Text(value)

fun adoptionInteger(value: Int): AdoptionAttributeValue = AdoptionAttributeValue.Integer(value.toLong())

fun adoptionLong(value: Long): AdoptionAttributeValue = AdoptionAttributeValue.Integer(value)

fun adoptionFlag(value: Boolean): AdoptionAttributeValue = AdoptionAttributeValue.Flag(value)

internal fun AdoptionAttributeValue.toJsonElement(): JsonElement = when (this) {
    is AdoptionAttributeValue.Text -> JsonPrimitive(value)
    is AdoptionAttributeValue.Integer -> JsonPrimitive(value)
    is AdoptionAttributeValue.Decimal -> JsonPrimitive(value)
    is AdoptionAttributeValue.Flag -> JsonPrimitive(value)
    is AdoptionAttributeValue.TextList -> JsonArray(value.map(::JsonPrimitive))
    AdoptionAttributeValue.Null -> JsonNull
}

/**
 * Order matters: JsonNull is itself a JsonPrimitive, so it must be matched before the primitive
 * branches. A quoted string stays Text even if it looks like a number.
 */
internal fun JsonElement.toAdoptionAttribute(): AdoptionAttributeValue = when {
    this == JsonNull -> AdoptionAttributeValue.Null
    // Each array element is read through jsonPrimitive, so an array holding an object or another
    // array makes kotlinx throw.
    this is JsonArray -> AdoptionAttributeValue.TextList(map { it.jsonPrimitive.content })
    this is JsonPrimitive && isString -> AdoptionAttributeValue.Text(content)
    // Unquoted primitives are tried as boolean, then whole number, then double, so 3 becomes
    // Integer and 3.5 becomes Decimal.
    this is JsonPrimitive -> booleanOrNull?.let(AdoptionAttributeValue::Flag)
        ?: longOrNull?.let(AdoptionAttributeValue::Integer)
        ?: doubleOrNull?.let(AdoptionAttributeValue::Decimal)
        ?: throw IllegalArgumentException("unsupported Adoption V2 attribute")
    else -> throw IllegalArgumentException("unsupported Adoption V2 attribute")
}

internal fun JsonObject.optionalString(name: String): String? =
    if (this[name] != null && this[name] != JsonNull) {
        this[name]!!.jsonPrimitive.contentOrNull
    } else {
        null
    }

/**
 * An empty string passes; only an absent key or JSON null throws.
 */
internal fun JsonObject.requiredStringAllowEmpty(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("missing $name")

internal fun JsonObject.optionalInt(name: String): Int? =
    if (this[name] != null && this[name] != JsonNull) {
        this[name]!!.jsonPrimitive.longOrNull?.toInt()
    } else {
        null
    }

internal fun JsonObject.optionalLong(name: String): Long? =
    if (this[name] != null && this[name] != JsonNull) {
        this[name]!!.jsonPrimitive.longOrNull
    } else {
        null
    }

internal fun JsonObject.requiredLong(name: String): Long =
    this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("missing $name")

internal fun JsonObject.requiredBoolean(name: String): Boolean =
    this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("missing $name")

/**
 * The limit counts UTF-8 bytes, not characters: 64 three-byte characters make 192 bytes and pass,
 * while 65 fail.
 */
internal fun requireWireId(value: String, name: String, maxLength: Int = 192) {
    require(value.isNotBlank()) { "$name must not be blank" }
    require(value.toByteArray(Charsets.UTF_8).size <= maxLength) {
        "$name exceeds $maxLength UTF-8 bytes"
    }
}
