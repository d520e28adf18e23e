/*
 * Parses the JSON response to a phone verification code request into a typed result with the
 * expiry as an Instant.
 */
package ai.prileno.keyboard.core

import java.time.Instant
import kotlinx.serialization.json.jsonObject

data class PhoneCodeRequestResult(
    val countryCode: String,
    val phoneNumber: String,
    val phoneE164: String,
    val expiresAt: Instant,
    val resendAfterSeconds: Int,
    val debugCode: String?,
) {
    companion object {
        /**
         * The root must be a JSON object, or jsonObject throws IllegalArgumentException.
         * Instant.parse throws if expiresAt is not an ISO-8601 instant. A missing
         * resendAfterSeconds becomes 0, and a blank debugCode becomes null.
         */
        fun fromJson(raw: String): PhoneCodeRequestResult {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            return PhoneCodeRequestResult(
                countryCode = root.requiredString("countryCode"),
                phoneNumber = root.requiredString("phoneNumber"),
                phoneE164 = root.requiredString("phoneE164"),
                expiresAt = Instant.parse(root.requiredString("expiresAt")),
                resendAfterSeconds = root.int("resendAfterSeconds") ?: 0,
                debugCode = root.string("debugCode")?.takeIf { it.isNotBlank() },
            )
        }
    }
}
