package ai.prileno.keyboard.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The JSON parser shared by the core models and core/emoji. */
internal val agentJson: Json = Json

/** A null value gives null, so jsonObjectOf leaves the key out. */
internal fun jsonString(value: String?): JsonElement? = value?.let(::JsonPrimitive)

/** Pairs whose value is null are omitted. */
internal fun jsonObjectOf(vararg pairs: Pair<String, JsonElement?>): JsonObject =
    JsonObject(pairs.mapNotNull { (name, value) -> value?.let { name to it } }.toMap())

internal fun jsonStringArray(values: List<String>): JsonArray = JsonArray(values.map(::JsonPrimitive))

// Lenient readers: an absent key, JSON null or a value of another shape gives null.
internal fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.int(name: String): Int? = (this[name] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.long(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull

internal fun JsonObject.bool(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject

internal fun JsonObject.array(name: String): JsonArray? = this[name] as? JsonArray

/** Like requiredStringAllowEmpty, but a blank string counts as missing too. */
internal fun JsonObject.requiredString(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("missing $name")

/** A missing count reads as 0 and a negative one is clamped to 0. */
internal fun JsonObject.nonNegativeInt(name: String): Int = int(name)?.coerceAtLeast(0) ?: 0
