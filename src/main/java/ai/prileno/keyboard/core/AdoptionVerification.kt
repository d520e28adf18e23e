/*
 * Possible outcomes of an adoption check, each paired with its lowercase wire string.
 */
package ai.prileno.keyboard.core

enum class AdoptionVerification(val wireValue: String) {
    Confirmed("confirmed"),
    Failed("failed"),
    Unverifiable("unverifiable"),
}
