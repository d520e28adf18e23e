/*
 * Parses the server's reply to creating a billing order from raw JSON into the order plus a flag
 * saying whether it had already been recorded.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class CreateBillingOrderResponse(
  val order: BillingOrder,
  val alreadyRecorded: Boolean,
) {
  companion object {
    fun fromJson(raw: String): CreateBillingOrderResponse {
      val root = agentJson.parseToJsonElement(raw).jsonObject
      return CreateBillingOrderResponse(
        order = BillingOrder.fromJsonObject(root.obj("order") ?: throw IllegalArgumentException("missing order")),
        alreadyRecorded = root.bool("alreadyRecorded") ?: false,
      )
    }
  }
}
