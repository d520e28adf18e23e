package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

// ── strict field accessors, shared by the snapshot parsers ──

/** Required array of strings; a missing array or a non-string entry throws. */
internal fun JsonObject.requiredStringList(name: String): List<String> =
    (array(name) ?: throw IllegalArgumentException("Required value was null."))
        .map { it.requiredStringPrimitive() }

/** True when no entry is blank and no entry repeats. */
internal fun List<String>.isUniqueNonBlank(): Boolean {
    if (any { it.isBlank() }) return false
    // distinct() compares exactly. ["a","b","a"] gives 2 against 3 and fails, while "a" and "a "
    // count as different.
    return distinct().size == size
}

/** Parses a Help reply template; reply count modes are trimmed. */
internal fun parseHelpReplyTemplate(root: JsonObject): HelpReplyTemplate {
    // A missing modes array is reported before any other field. Only the modes are trimmed, so "
    // single " becomes "single".
    val supportedReplyCountModes =
        (root.array("supportedReplyCountModes") ?: throw IllegalArgumentException("Required value was null."))
            .map { it.requiredStringPrimitive().trim() }
    return HelpReplyTemplate(
        root.strictString("id") ?: throw IllegalArgumentException("Required value was null."),
        root.strictString("displayName") ?: throw IllegalArgumentException("Required value was null."),
        root.strictString("emoji") ?: throw IllegalArgumentException("Required value was null."),
        root.bool("supportsMultipleReplies") ?: throw IllegalArgumentException("Required value was null."),
        supportedReplyCountModes,
    )
}

/**
 * Top-level string field: `null` when the field is absent, and a present
 * non-string value fails the requirement. A present string — including a
 * whitespace-only one — is returned as-is.
 */
internal fun JsonObject.strictString(name: String): String? =
    get(name)?.requiredStringPrimitive()

internal fun JsonElement.requiredStringPrimitive(): String {
    val primitive = jsonPrimitive
    // JSON null, numbers and booleans are primitives but not strings, so they fail here. Arrays
    // and objects already fail at jsonPrimitive.
    require(primitive.isString)
    return primitive.content
}
