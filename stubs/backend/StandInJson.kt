// Stand-in for the app's backend, which cannot be had here (see BackendStandIn.kt). Not the product's server.
// Request reading and error replies shared by the stand-in's handlers.
package standin.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A refused request: the status and the body `{"error":{code,message,retryable,…[details]}}` that ApiErrorMapper reads. */
internal class StandInFailure(
    val status: Int,
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
    val details: JsonObject = JsonObject(emptyMap()),
) : Exception(message) {
    fun body(): String = buildJsonObject {
        putJsonObject("error") {
            put("code", code)
            put("message", message)
            put("retryable", retryable)
            details.forEach { (name, value) -> put(name, value) }
        }
    }.toString()
}

internal fun fail(status: Int, code: String, message: String, retryable: Boolean = false): Nothing =
    throw StandInFailure(status, code, message, retryable)

internal fun parseObject(raw: String): JsonObject =
    runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrElse { fail(400, "INVALID_JSON", "请求体不是 JSON 对象。") }

/** A JSON string value; null when absent, JSON null or not a string. */
internal fun JsonObject.str(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.need(name: String): String =
    str(name)?.takeIf { it.isNotBlank() } ?: fail(400, "INVALID_REQUEST", "$name is required.")

internal fun JsonObject.num(name: String): Long? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

internal fun JsonObject.flag(name: String): Boolean? = (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

internal fun JsonObject.strings(name: String): List<String>? =
    (this[name] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: fail(400, "INVALID_REQUEST", "$name must hold strings.") }

internal fun strings(values: List<String>): JsonArray = JsonArray(values.map(::JsonPrimitive))

internal fun JsonElement.obj(): JsonObject? = this as? JsonObject

private val random = SecureRandom()

/** A random id with a readable prefix, such as usr_3f9a…. */
internal fun newId(prefix: String, bytes: Int = 12): String =
    prefix + ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

internal fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

/** ISO-8601 in UTC with a Z, as java.time.Instant.parse reads it. */
internal fun iso(instant: Instant): String = instant.truncatedTo(ChronoUnit.SECONDS).toString()
