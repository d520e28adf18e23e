/*
 * Converts update release and artifact models to and from JSON objects. The parsing helpers throw
 * IllegalArgumentException for a missing or invalid field, so callers get either a fully checked
 * model or an exception. Hash fields are lowercased before they are matched against the
 * 64-hex-digit pattern, so parsed hashes are lowercase.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")

internal fun AppUpdateRelease.toJsonObject(): JsonObject =
    jsonObjectOf(
        "id" to jsonString(id),
        "version" to jsonString(version),
        "build" to JsonPrimitive(build),
    )

/**
 * The signer hash is written under the key signerSHA256, the same key that toArtifact reads.
 */
internal fun AppUpdateArtifact.toJsonObject(): JsonObject =
    jsonObjectOf(
        "sha256" to jsonString(sha256),
        "sizeBytes" to JsonPrimitive(sizeBytes),
        "signerSHA256" to jsonString(signerSha256),
    )

internal fun JsonObject.toRelease(requireId: Boolean): AppUpdateRelease {
    // A blank or whitespace-only ID becomes null, and this is rejected only when requireId is
    // true.
    val id = string("id")?.trim()?.ifBlank { null }
    require(!requireId || !id.isNullOrBlank()) { "release id is required" }

    return AppUpdateRelease(id = id, version = requiredString("version"), build = requiredLong("build", allowZero = false))
}

internal fun JsonObject.toArtifact(): AppUpdateArtifact {
    val artifact = AppUpdateArtifact(
        sha256 = requiredSha256("sha256"),
        signerSha256 = requiredSha256("signerSHA256"),
        sizeBytes = requiredLong("sizeBytes", allowZero = false),
    )

    return artifact
}

internal fun JsonObject.requiredObject(name: String): JsonObject = obj(name) ?: throw IllegalArgumentException("missing $name")

internal fun JsonObject.requiredInt(name: String): Int = int(name) ?: throw IllegalArgumentException("missing $name")

internal fun JsonObject.requiredLong(name: String, allowZero: Boolean = false): Long {
    val value = long(name) ?: throw IllegalArgumentException("missing $name")
    // With allowZero false, 0 fails; with allowZero true, only negative values fail.
    require(if (allowZero) value >= 0 else value > 0) { "$name must be ${if (allowZero) "non-negative" else "positive"}" }
    return value
}

private fun JsonObject.requiredSha256(name: String): String {
    // Lowercasing first lets an uppercase hex hash pass and stores it in lowercase.
    val value = requiredString(name).lowercase()
    requireSha256(value)
    return value
}

internal fun requireSha256(value: String) {
    require(value.matches(SHA256_PATTERN)) { "expected a 64-character SHA-256 value" }
}
