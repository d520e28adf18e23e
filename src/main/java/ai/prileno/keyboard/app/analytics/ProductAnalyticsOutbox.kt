/*
 * Lowercases the enum name with Locale.ROOT, so the key does not change with the device language.
 */
package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.BackendEnvironment

import java.util.Locale

internal val BackendEnvironment.storageKey: String
    get() = name.lowercase(Locale.ROOT)
