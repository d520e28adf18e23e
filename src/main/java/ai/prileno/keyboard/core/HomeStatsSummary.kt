/*
 * Holds home-screen usage counters, parsed from a JSON object, with a Zero default for when none
 * are available.
 */
package ai.prileno.keyboard.core

import kotlinx.serialization.json.jsonObject

data class HomeStatsSummary(
    val generatedReplies: Int,
    val acceptedReplies: Int,
    val estimatedSavedSeconds: Int,
    val estimatedSavedMinutes: Int,
    val usageDays: Int,
) {
    companion object {
        /**
         * Zero reports usageDays as 1, matching the floor that fromJson applies.
         */
        val Zero =
            HomeStatsSummary(
                generatedReplies = 0,
                acceptedReplies = 0,
                estimatedSavedSeconds = 0,
                estimatedSavedMinutes = 0,
                usageDays = 1,
            )

        /**
         * A root that is not a JSON object makes jsonObject throw. A parsed usageDays of 0 becomes
         * 1 through coerceAtLeast.
         */
        fun fromJson(raw: String): HomeStatsSummary {
            val root = agentJson.parseToJsonElement(raw).jsonObject
            return HomeStatsSummary(
                generatedReplies = root.nonNegativeInt("generatedReplies"),
                acceptedReplies = root.nonNegativeInt("acceptedReplies"),
                estimatedSavedSeconds = root.nonNegativeInt("estimatedSavedSeconds"),
                estimatedSavedMinutes = root.nonNegativeInt("estimatedSavedMinutes"),
                usageDays = root.nonNegativeInt("usageDays").coerceAtLeast(1),
            )
        }
    }
}
