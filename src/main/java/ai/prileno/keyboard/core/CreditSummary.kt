/*
 * Parses a credits JSON response into a summary: spendable units, three status strings, and
 * optional membership and daily-allowance details built by the JsonObject extension helpers.
 * Malformed JSON or a non-object root throws from parseToJsonElement or jsonObject.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class CreditSummary(
    val availableUnits: Int,
    val effectiveSubscriptionStatus: String?,
    val billingSyncStatus: String?,
    val membershipLifecycle: String?,
    val membership: CreditMembership? = null,
    val dailyFreeAllowance: CreditDailyFreeAllowance? = null,
) {
    /**
     * Alias of availableUnits, so callers reading balance get the same count.
     */
    val balance: Int get() = availableUnits

    companion object {
        fun fromJson(raw: String): CreditSummary {
            val obj = agentJson.parseToJsonElement(raw).jsonObject
            // Uses the first of availableUnits, balance and credits that obj.int resolves. For
            // example, {"balance": 5} yields 5, and when none resolve the count is 0.
            val availableUnits = obj.int("availableUnits") ?: obj.int("balance") ?: obj.int("credits") ?: 0
            return CreditSummary(
                availableUnits = availableUnits,
                effectiveSubscriptionStatus = obj.string("effectiveSubscriptionStatus"),
                billingSyncStatus = obj.string("billingSyncStatus"),
                membershipLifecycle = obj.string("membershipLifecycle"),
                membership = obj.creditMembership(),
                dailyFreeAllowance = obj.creditDailyFreeAllowance(),
            )
        }
    }
}
