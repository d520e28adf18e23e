/*
 * Lists three attribution confidence levels, each with its lowercase wire string.
 */
package ai.prileno.keyboard.core

enum class AdoptionAttributionConfidence(val wireValue: String) {
    High("high"),
    Low("low"),
    None("none"),
}
