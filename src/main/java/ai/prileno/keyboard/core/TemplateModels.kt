/*
 * Defines the help-reply layout namespace and helpers that read JSON values strictly as strings.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

const val HELP_REPLY_TEMPLATE_LAYOUT_NAMESPACE: String = "keyboard_help_reply"

/**
 * A missing field yields null, but a present field that is not a string fails the require check.
 */
internal fun JsonObject.templateString(name: String): String? = this[name]?.requiredTemplateString()

internal fun JsonElement.requiredTemplateString(): String = jsonPrimitive.also {
    require(it.isString)
}.content
