/*
 * Describes an uploaded help-reply image asset and serializes it to a JSON string, with checks at
 * construction time.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

data class CreateHelpReplyAssetRequest(
  val idempotencyKey: String,
  val clientSessionId: String?,
  val contentType: String,
  val sourceContentType: String?,
  val byteSize: Long,
  val declaredWidth: Int,
  val declaredHeight: Int,
) {
  /**
   * Each require throws IllegalArgumentException, so an instance with a blank key or content type,
   * or a zero or negative size or dimension, can't exist.
   */
  init {
    require(idempotencyKey.isNotBlank())
    require(contentType.isNotBlank())
    require(byteSize > 0)
    require(declaredWidth > 0)
    require(declaredHeight > 0)
  }

  fun toJsonString(): String {
    // Nullable session and source type go through jsonString unchanged; numbers become JSON
    // numbers.
    return jsonObjectOf(
      "idempotencyKey" to jsonString(idempotencyKey),
      "clientSessionId" to jsonString(clientSessionId),
      "contentType" to jsonString(contentType),
      "sourceContentType" to jsonString(sourceContentType),
      "byteSize" to JsonPrimitive(byteSize),
      "declaredWidth" to JsonPrimitive(declaredWidth),
      "declaredHeight" to JsonPrimitive(declaredHeight),
    ).toString()
  }
}
