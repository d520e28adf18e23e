/*
 * Shared JSON field readers and path validation for manifest parsing: required strings throw when
 * absent or blank, while optional numbers return null when absent or unparseable.
 */
package ai.prileno.keyboard.rime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Rejects absolute, backslashed, empty-segment and dot-segment paths, for example "a//b", "x/" or
 * "../x".
 */
internal fun String.isSafeManifestPath(): Boolean =
    !startsWith('/') && '\\' !in this &&
        split('/').all { it.isNotEmpty() && it != "." && it != ".." }

internal fun JsonObject.requiredString(name: String): String =
    this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("missing $name")

internal fun JsonObject.optionalLong(name: String): Long? =
    this[name]?.jsonPrimitive?.contentOrNull?.toLongOrNull()

internal fun JsonObject.optionalInt(name: String): Int? =
    this[name]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
