package ai.prileno.keyboard.core

import kotlinx.serialization.json.JsonPrimitive

/**
 * Request metadata for the Alipay Client result sink.
 *
 * Only the memo category and memo hash are carried, never the memo itself.
 */
data class RecordAlipayClientResultRequest(
    public val eventId: String,
    public val resultStatus: String,
    public val memoCategory: String,
    public val memoSha256: String?,
    public val resultPresent: Boolean,
    public val androidApi: Int,
    public val alipaySdkVersion: String,
    public val occurredAt: String,
) {
    /**
     * Each pair here sets a wire key, so renaming a property alone leaves the request body
     * unchanged. Only the memo category and hash are sent, never the memo text.
     */
    fun toJsonString(): String = jsonObjectOf(
        "eventId" to jsonString(eventId),
        "resultStatus" to JsonPrimitive(resultStatus),
        "memoCategory" to jsonString(memoCategory),
        "memoSha256" to jsonString(memoSha256),
        "resultPresent" to JsonPrimitive(resultPresent),
        "androidApi" to JsonPrimitive(androidApi),
        "alipaySdkVersion" to jsonString(alipaySdkVersion),
        "occurredAt" to jsonString(occurredAt),
    ).toString()
}
