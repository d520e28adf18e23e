/*
 * JSONObject helpers for the snapshot cache: the required readers throw on missing, blank or
 * negative values, which the cache's runCatching decode turns into null.
 */
@file:JvmName("HelpReplyTemplateSnapshotStoreKt")

package ai.prileno.keyboard.app

import org.json.JSONObject

internal fun JSONObject.requiredString(name: String): String {
    val value = getString(name).trim()
    check(value.isNotEmpty()) { "missing $name" }
    return value
}

internal fun JSONObject.requiredNonNegativeLong(name: String): Long {
    val value = getLong(name)
    check(value >= 0) { "invalid $name" }
    return value
}

/**
 * Null or blank values leave the object unchanged, so the put chain continues without that key.
 */
internal fun JSONObject.putOptionalString(name: String, value: String?): JSONObject =
    value?.takeIf(String::isNotBlank)?.let { present -> put(name, present) } ?: this
