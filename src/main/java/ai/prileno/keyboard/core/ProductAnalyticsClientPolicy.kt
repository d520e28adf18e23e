/*
 * Reads the productAnalytics section of a client config JSON into an enabled flag and an expiry
 * string. Parse failures and missing or mistyped fields become ApiError.BadResponse, while an
 * ApiError already thrown passes through unchanged.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class ProductAnalyticsClientPolicy(
  val enabled: Boolean,
  val expiresAt: String,
) {
  init {
    // A blank expiresAt throws IllegalArgumentException, which the factory's catch turns into
    // BadResponse.
    require(expiresAt.isNotBlank())
  }

  companion object {
    fun fromClientConfigJson(raw: String): ProductAnalyticsClientPolicy {
      val policy = try {
        agentJson.parseToJsonElement(raw).jsonObject["productAnalytics"]?.jsonObject
      } catch (_: Exception) {
        null
      } ?: throw ApiError.BadResponse
      return try {
        ProductAnalyticsClientPolicy(
          enabled = policy.getValue("enabled").jsonPrimitive.boolean,
          expiresAt = policy.getValue("expiresAt").jsonPrimitive.content,
        )
      } catch (exception: ApiError) {
        throw exception
      } catch (exception: Exception) {
        throw ApiError.BadResponse
      }
    }
  }
}
