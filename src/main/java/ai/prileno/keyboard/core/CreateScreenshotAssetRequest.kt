/*
 * Describes a screenshot asset upload and serializes it to a JSON string, with no checks on its
 * values.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class CreateScreenshotAssetRequest(
  val idempotencyKey: String,
  val clientSessionId: String?,
  val contentType: String,
  val sourceContentType: String?,
  val byteSize: Long,
  val declaredWidth: Int?,
  val declaredHeight: Int?,
) {
  /**
   * Dimensions are wrapped as JSON numbers only when present; otherwise null is handed to
   * jsonObjectOf as is.
   */
  fun toJsonString(): String {
    return jsonObjectOf(
      "idempotencyKey" to jsonString(idempotencyKey),
      "clientSessionId" to jsonString(clientSessionId),
      "contentType" to jsonString(contentType),
      "sourceContentType" to jsonString(sourceContentType),
      "byteSize" to JsonPrimitive(byteSize),
      "declaredWidth" to declaredWidth?.let(::JsonPrimitive),
      "declaredHeight" to declaredHeight?.let(::JsonPrimitive),
    ).toString()
  }
}
