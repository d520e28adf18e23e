/*
 * Reads optional numeric preferences as null when the key is missing or the stored value is out of
 * range, and writes optional values by removing the key when given null.
 */
package ai.prileno.keyboard.app

import android.content.SharedPreferences

internal fun SharedPreferences.optionalPositiveLong(key: String): Long? =
    if (contains(key)) getLong(key, 0L).takeIf { it > 0L } else null

internal fun SharedPreferences.optionalNonNegativeLong(key: String): Long? =
    if (contains(key)) getLong(key, -1L).takeIf { it >= 0L } else null

/**
 * Blank text also removes the key instead of storing it.
 */
internal fun SharedPreferences.Editor.putOptionalString(key: String, value: String?): SharedPreferences.Editor =
    if (value.isNullOrBlank()) remove(key) else putString(key, value)

internal fun SharedPreferences.Editor.putOptionalLong(key: String, value: Long?): SharedPreferences.Editor =
    if (value == null) remove(key) else putLong(key, value)
